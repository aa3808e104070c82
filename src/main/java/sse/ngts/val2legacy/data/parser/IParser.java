/*
 * Marker interface with no methods; the XML map parsers implement it.
 */
package sse.ngts.val2legacy.data.parser;

public interface IParser {
}
