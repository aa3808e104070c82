/*
 * Loads the mapping configuration XML files from the classpath once and keeps the parsed tables in
 * package-visible fields for the rest of the mapping package. The constructor parses MainMap.xml
 * first. loadXMLs then walks its entries and parses each legacy and VALUES message file they name
 * into three maps keyed by file name. After that the constructor parses the ToLegacy, ToValues,
 * error code, legacy error code and tech solution maps, and finally creates the two special-type
 * singletons. A missing resource or an empty parse result for any of these six map files throws
 * from the constructor, and getInstance builds the single instance lazily on its first call.
 */
package sse.ngts.val2legacy.data.mapping;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.data.parser.ErrorCodeMapParser;
import sse.ngts.val2legacy.data.parser.LegacyErrorCodeMapParser;
import sse.ngts.val2legacy.data.parser.LegacyParser;
import sse.ngts.val2legacy.data.parser.MainMapParser;
import sse.ngts.val2legacy.data.parser.TechSolutionMapParser;
import sse.ngts.val2legacy.data.parser.ToLegacyMapParser;
import sse.ngts.val2legacy.data.parser.ToValuesMapParser;
import sse.ngts.val2legacy.data.parser.ValuesParser;
import sse.ngts.val2legacy.exception.BrokenJarException;

/**
 * 存放所有的map结构和从xml加载的对象，全局唯一实例cache
 */
class Cache {
    /**
     * Paths are looked up with the system class loader, so they are relative to the classpath root
     * and carry no leading slash.
     */
    private static final String CONFIG_DIR = "sse/ngts/val2legacy/data/xml/";
    private static final String VALUES_DIR  = CONFIG_DIR + "values/";
    private static final String LEGACY_DIR = CONFIG_DIR + "legacy/";

    HashMap<String, MainMapElement> mainMap = null;
    /**
     * Keyed by the file name exactly as it is written in the MainMap entry, so several entries
     * that name the same file share one parsed table.
     */
    HashMap<String, ValuesTable> valuesReqMap = null;
    HashMap<String, ValuesTable> valuesRespMap = null;
    /**
     * Normal and reject legacy responses share this one map, so a file named in both roles is
     * parsed only once.
     */
    HashMap<String, LegacyTable> legacyMap = null;  // 所有反方向返回的Map

    HashMap<String, HashMap<String, String>> toValuesMap = null;

    /**
     * Taken unchanged from the MainMap table and set together with mainMap.
     */
    ArrayList<String> keyFieldList = null;

    HashMap<String, HashMap<String, String>> toLegacyMap = null;

    // 错误码转换
    HashMap<String, String> errorCodeMap = null;

    // 到传统后台的错误码转换
    HashMap<String, String> legacyErrorCodeMap = null;

    // 技术方案映射
    HashMap<String, String> techSolutionMap = null;

    /**
     * Holds the only instance and stays null until getInstance first succeeds, because a
     * constructor that throws never assigns it.
     */
    private static Cache cache = null;

    private static Logger log = Logger.getLogger("Cache");

    /***
     * 初始化加载函数
     */
    private Cache() {
        // getSystemResource returns null when the resource is absent, so this check turns a
        // missing file into a BrokenJarException before any parsing starts.
        URL url = ClassLoader.getSystemResource(CONFIG_DIR + "MainMap.xml");
        if (url==null) {
            throw new BrokenJarException("程序Jar包不完整，MainMap.xml不存在");
        }

        // 解析配置文件MainMap
        MainMapParser mmp = new MainMapParser();
        MainMapTable mmt = null;

        mmt = mmp.parse(url);

        // A null table and an empty table are both treated as a corrupt file, so a MainMap.xml
        // with no entries cannot produce an instance.
        if (mmt!=null && !mmt.getMap().isEmpty()) {
            mainMap = mmt.getMap();
            keyFieldList = mmt.getKeyFieldList();
            // These maps must exist before loadXMLs runs, because it calls containsKey and put on
            // them directly.
            valuesReqMap = new HashMap<String, ValuesTable>();
            valuesRespMap = new HashMap<String, ValuesTable>();
            legacyMap = new HashMap<String, LegacyTable>();
            loadXMLs(mmt);
        } else {
            throw new BrokenJarException("程序Jar包不完整，MainMap.xml被破坏");
        }

        // 解析配置文件ToLegacyMap
        url = ClassLoader.getSystemResource(CONFIG_DIR + "ToLegacyMap.xml");
        if (url==null) {
            throw new RuntimeException("The TO Legacy map not exists!");
        }
        ToLegacyMapParser toLegacy = new ToLegacyMapParser();
        ToLegacyMapTable toLegacymt = null;

        // The ToLegacyMap parse happens only after MainMap and all the message files it references
        // have loaded.
        toLegacymt = toLegacy.parse(url);

        if (toLegacymt!=null && !toLegacymt.getMap().isEmpty()) {
            toLegacyMap = toLegacymt.getMap();
        } else {
            throw new BrokenJarException("程序Jar包不完整，ToLegacyMap.xml被破坏");
        }

        // 解析配置文件ToValuesMap
        url = ClassLoader.getSystemResource(CONFIG_DIR + "ToValuesMap.xml");
        if (url==null) {
        	throw new BrokenJarException("程序Jar包不完整，ToValuesMap.xml不存在");
        }
        ToValuesMapParser toValues = new ToValuesMapParser();
        ToValuesMapTable toValuesmt = null;

        toValuesmt = toValues.parse(url);

        if (toValuesmt!=null && !toValuesmt.getMap().isEmpty()) {
        	toValuesMap = toValuesmt.getMap();
        } else {
        	throw new BrokenJarException("程序Jar包不完整，ToValuesMap.xml被破坏");
        }

        // 解析配置文件ErrorCodeMap
        url = ClassLoader.getSystemResource(CONFIG_DIR + "ErrorCodeMap.xml");
        if (url==null) {
        	throw new BrokenJarException("程序Jar包不完整，ErrorCodeMap.xml不存在");
        }
        ErrorCodeMapParser errorCode = new ErrorCodeMapParser();
        // Unlike the table-based parsers above, this parser returns the map itself, and the result
        // is checked for null or empty just below.
        errorCodeMap = errorCode.parse(url);

        if (errorCodeMap!=null && !errorCodeMap.isEmpty()) {
        	// do nothing
        } else {
        	throw new BrokenJarException("程序Jar包不完整，ErrorCodeMap.xml被破坏");
        }

        // 解析配置文件LegacyErrorCodeMap
        url = ClassLoader.getSystemResource(CONFIG_DIR + "LegacyErrorCodeMap.xml");
        if (url==null) {
        	throw new BrokenJarException("程序Jar包不完整，LegacyErrorCodeMap.xml不存在");
        }
        LegacyErrorCodeMapParser LegacyErrorCode = new LegacyErrorCodeMapParser();
        legacyErrorCodeMap = LegacyErrorCode.parse(url);

        if (legacyErrorCodeMap!=null && !legacyErrorCodeMap.isEmpty()) {
        	// do nothing
        } else {
        	throw new BrokenJarException("程序Jar包不完整，LegacyErrorCodeMap.xml被破坏");
        }

        // 解析配置文件TechSolutionMap
        url = ClassLoader.getSystemResource(CONFIG_DIR + "TechSolutionMap.xml");
        if (url==null) {
        	throw new BrokenJarException("程序Jar包不完整，TechSolutionMap.xml不存在");
        }
        TechSolutionMapParser TechSolution = new TechSolutionMapParser();
        techSolutionMap = TechSolution.parse(url);

        if (techSolutionMap!=null && !techSolutionMap.isEmpty()) {
        	// do nothing
        } else {
        	throw new BrokenJarException("程序Jar包不完整，TechSolutionMap.xml被破坏");
        }

        //加载 ToValues、 ToLegacy 的特殊处理类的实现，单例类，在此实例化。
        ToValuesSpecialType.getInstance();
        ToLegacySpecialType.getInstance();
        log.info("All configuration file loaded.");

    }

    /**
     * 加载主配置文件中引用的VALUES及Legacy消息XML
     * @param mmt 主配置文件中的内容
     */
    private void loadXMLs(MainMapTable mmt) {
        // The constructor checks that mmt is non-null before it calls this method, so this guard
        // only matters for other callers.
        if (mmt==null) {
            return;
        }

        HashMap<String, MainMapElement> map = mmt.getMap();
        Iterator<MainMapElement> iterator = map.values().iterator();

        URL url = null;

        // Entries are visited in HashMap order, so the order in which files are parsed does not
        // follow their order in MainMap.xml.
        while (iterator.hasNext()) {
            MainMapElement mme = iterator.next();
            String legacyResp = mme.getLegacyRespFileName();
            String legacyRejResp = mme.getLegacyRejRespFileName();
            String valuesReq = mme.getValuesReqFileName();
            String valuesResp = mme.getValuesRespFileName();

            // 防止文件被多次解析。
            if (legacyResp!=null && !legacyResp.equals("")) {
                // The resource is looked up again for every entry, even for a file already parsed.
                // Example: if two entries both name A.xml, the first parses and stores it, and the
                // second finds the key present and skips parsing.
                url = ClassLoader.getSystemResource(LEGACY_DIR + legacyResp);
                if (url==null) {
                    log.error("Can not find Legacy Response file: " + legacyResp);
                    throw new BrokenJarException("程序Jar包不完整，" + legacyResp + "不存在");
                }
                if (!legacyMap.containsKey(legacyResp)) {
                    LegacyParser vp = new LegacyParser();
                    LegacyTable lt = null;
                    lt = vp.parse(url);
                    // A null parse result is not stored, so a later entry naming the same file
                    // will parse it again instead of skipping it.
                    if (lt!=null) {
                        legacyMap.put(legacyResp,lt);
                    }
                }
            }

            if (legacyRejResp!=null && !legacyRejResp.equals("")) {
                url = ClassLoader.getSystemResource(LEGACY_DIR + legacyRejResp);
                if (url==null) {
                    log.error("Can not find Legacy Rej Response file: " + legacyRejResp);
                    throw new BrokenJarException("程序Jar包不完整，" + legacyRejResp + "不存在");
                }
                if (!legacyMap.containsKey(legacyRejResp)) {
                    LegacyParser vp = new LegacyParser();
                    LegacyTable lt = null;
                    lt = vp.parse(url);
                    if (lt!=null) {
                        legacyMap.put(legacyRejResp, lt);
                    }
                }
            }

            // VALUES files are resolved under VALUES_DIR, and request and response files go into
            // separate maps, so one file name can appear in both maps.
            if (valuesReq!=null && !valuesReq.equals("")) {
                url = ClassLoader.getSystemResource(VALUES_DIR + valuesReq);
                if (url==null) {
                    log.error("Can not find VALUES request file: " + valuesReq);
                    throw new BrokenJarException("程序Jar包不完整，" + valuesReq + "不存在");
                }
                if (!valuesReqMap.containsKey(valuesReq)) {
                    ValuesParser vp = new ValuesParser();
                    ValuesTable vt = null;
                    vt = vp.parse(url);
                    if (vt!=null) {
                        valuesReqMap.put(valuesReq,vt);
                    }
                }
            }

            if (valuesResp!=null && !valuesResp.equals("")) {
                url = ClassLoader.getSystemResource(VALUES_DIR + valuesResp);
                if (url==null) {
                    log.error("Can not find VALUES response file: " + valuesResp);
                    throw new BrokenJarException("程序Jar包不完整，" + valuesResp + "不存在");
                }
                if (!valuesRespMap.containsKey(valuesResp)) {
                    ValuesParser vp = new ValuesParser();
                    ValuesTable vt = null;
                    vt = vp.parse(url);
                    if (vt!=null) {
                        valuesRespMap.put(valuesResp,vt);
                    }
                }
            }

        }
    }

    public static Cache getInstance() {
        // Creation happens only while the field is null, so the whole configuration load runs on
        // the first call and every later call returns the same object.
        if (cache==null) {
            cache = new Cache();
        }

        return cache;
    }

}
