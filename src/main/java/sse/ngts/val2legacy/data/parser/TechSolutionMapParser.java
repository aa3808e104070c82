package sse.ngts.val2legacy.data.parser;

/**
 * SAX handler that maps a host error code (code) to its technical solution (solution).
 */
public class TechSolutionMapParser extends ErrorCodeMapParser {
	public TechSolutionMapParser() {
		super("TechSolutionMap", "techSolution", "code", "solution");
	}
}
