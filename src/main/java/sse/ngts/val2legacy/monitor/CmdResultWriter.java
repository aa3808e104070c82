/*
 * Overwrites the monitor command result file with the outcome of the latest command. A [RESULT]
 * section holds the code and description, and a [TIME] section pairs the command's own timestamp
 * with the local time of writing.
 */
package sse.ngts.val2legacy.monitor;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import sse.ngts.val2legacy.configuration.Configuration;

/**
 * 写命令执行结果文件
 */
public class CmdResultWriter {
	
	private static CmdResultWriter instance = null;
    private String fileName = null;
    private String ls = System.getProperty("line.separator");
    private String eq = " = ";
    
    /**
     * Created on first use; the file name is read from configuration once, in the constructor.
     */
    public static synchronized CmdResultWriter getInstance() {
        if (instance == null) {
        	instance = new CmdResultWriter();
        }
        return instance;
    }

    private CmdResultWriter() {
        fileName = Configuration.getInstance().getMonitorCmdResFile();
    }
    
	public synchronized void UpdateCmdResult(int code, String message, String time) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("[RESULT]").append(ls);
		sb.append("Code").append(eq).append(code).append(ls);
		sb.append("Description").append(eq).append(message).append(ls);
		sb.append(ls);
		
		sb.append("[TIME]").append(ls);
		sb.append("Agent").append(eq).append(time).append(ls);
		sb.append("OES").append(eq).append(StatusWriter.sdf.format(new Date())).append(ls);

		FileWriter fw = null;
		try {
			// Without the append flag FileWriter truncates, so the file holds only the latest
			// result; a failed write is closed and rethrown to the caller.
			fw = new FileWriter(fileName);
			fw.write(sb.toString());
			fw.flush();
			fw.close();
		} catch (IOException ie) {
			if (fw != null)
				try {
					fw.close();
				} catch (IOException ex) {
				}
			throw ie;
		}
	}

}
