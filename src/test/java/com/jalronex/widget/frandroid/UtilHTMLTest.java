/*
 * Round-trips text through UtilHTML, and shows that decoding a doubly escaped string removes one
 * level only.
 */
package com.jalronex.widget.frandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilHTMLTest {

	@Test
	public void textGoesToHtmlAndBack() {
		String html = UtilHTML.stringToHtml("été <b> & x\nfin");
		assertEquals("&eacute;t&eacute; &lt;b&gt; &amp; x<br />fin", html);
		assertEquals("été <b> & x\nfin", UtilHTML.htmlToString(html));
		assertEquals("&eacute; & x", UtilHTML.htmlToString("&amp;eacute; &amp; x"));
	}
}
