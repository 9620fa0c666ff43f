/*
 * Checks how FrandroidInfo reads one RSS item. The helper parses a title, link and description
 * into a DOM element and passes its child nodes to the constructor, and the tests compare the
 * resulting titre and description fields.
 */
package com.jalronex.widget.frandroid;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FrandroidInfoTest {

	private static FrandroidInfo item(String title, String description) throws Exception {
		String xml = "<item><title>" + title + "</title><link>http://localhost/1</link><description>"
				+ description + "</description></item>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		return new FrandroidInfo(doc.getDocumentElement().getChildNodes());
	}

	@Test
	public void decodesEntitiesThenCutsOnlyWhatIsTooLong() throws Exception {
		// In XML, &amp;#233; parses to the text &#233;, which must come back as é. The raw title
		// is 32 chars yet is not cut, so the limit applies after decoding. A title of 27 chars
		// stays whole, while 28 letters become 26 plus [...]. A description of 140 chars stays
		// whole, while 141 becomes 140 plus [...].
		FrandroidInfo kept = item("a".repeat(26) + "&amp;#233;", "d".repeat(139) + "&amp;#233;");
		assertEquals("a".repeat(26) + "é", kept.titre);
		assertEquals("d".repeat(139) + "é", kept.description);
		FrandroidInfo cut = item("a".repeat(28), "d".repeat(141));
		assertEquals("a".repeat(26) + "[...]", cut.titre);
		assertEquals("d".repeat(140) + "[...]", cut.description);
	}

	@Test
	public void keepsAnEscapedDollarOrBackslashAndAnEmptyDescription() throws Exception {
		// &#36; and &#92; must come out as a literal $ and backslash, and an empty description as
		// an empty string.
		FrandroidInfo info = item("5 &amp;#36; &amp;#92;", "");
		assertEquals("5 $ \\", info.titre);
		assertEquals("", info.description);
	}
}
