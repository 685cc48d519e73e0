/*
 * Checks Template output on small inputs. Each render puts the text under the name main in the
 * files map, gives a new Template that map's get as its loader, and renders main against data
 * written as relaxed JSON with bare keys and single-quoted strings. Include tags load further
 * entries of the same map.
 */
package cn.fensadex.formula;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class TemplateTest
{
	private final HashMap<String, String> files = new HashMap<>();

	private String render ( final String text, final String json )
	{
		files.put( "main", text );
		final Template template = new Template();
		template.setLoader( files::get );
		return template.render( "main", json );
	}

	// slips

	@Test
	public void textAfterLastTagIsKept ()
	{
		assertEquals( "<div>1</div>", render( "<div>{a}</div>", "{a:1}" ) );
	}

	@Test
	public void tagOrBraceNearEndParses ()
	{
		assertEquals( "<p>1</p>", render( "<p>{a}</p>", "{a:1}" ) );
		assertEquals( "1<2 {", render( "1<2 {", "{}" ) );
		assertEquals( "{'a", render( "{'a", "{}" ) );
	}

	@Test
	public void arithmeticUsesBothOperands ()
	{
		// With a=7 and b=3 the results are 10, 4, 21, 7%3=1 and 7&3=3, and a+b*2 is 20, so
		// operators run left to right without precedence.
		assertEquals( "10 4 21 1 3 20", render( "{a+b} {a-b} {a*b} {a%b} {a&b} {a+b*2}", "{a:7,b:3}" ) );
	}

	@Test
	public void missingValuePrintsNothing ()
	{
		assertEquals( "[]", render( "[{x}]", "{a:1}" ) );
	}

	@Test
	public void loopBaseOnArrayStartsThere ()
	{
		// base counts from 1, so base 2 starts at the second item, and size 2 then stops after
		// two.
		assertEquals( "2345", render( "<tpl:loop name=\"l\" base=\"2\">{VALUE}</tpl:loop>", "{l:[1,2,3,4,5]}" ) );
		assertEquals( "23", render( "<tpl:loop name=\"l\" base=\"2\" size=\"2\">{VALUE}</tpl:loop>", "{l:[1,2,3,4,5]}" ) );
	}

	@Test
	public void trimwidthKeepsTextThatFits ()
	{
		// Width 10: 'abcdef' fits unchanged, while the 12-letter text keeps 7 letters plus ... to
		// make 10.
		assertEquals( "abcdef abcdefg...", render( "{s|trimwidth,10} {t|trimwidth,10}", "{s:'abcdef',t:'abcdefghijkl'}" ) );
	}

	@Test
	public void containMatchesText ()
	{
		assertEquals( "1", render( "<tpl:if name=\"s\" opcode=\"contain\" value=\"'b'\">1</tpl:if>"
				+ "<tpl:if name=\"s\" opcode=\"contain\" value=\"'z'\">2</tpl:if>", "{s:'abc'}" ) );
	}

	@Test
	public void tagEndAfterUnquotedValueOrSpace ()
	{
		assertEquals( "12", render( "<tpl:loop name=l>{VALUE}</tpl:loop>", "{l:[1,2]}" ) );
		assertEquals( "1!", render( "<tpl:var name=a/>!", "{a:1}" ) );
		assertEquals( "Y", render( "<tpl:if name=\"a\" >Y</tpl:if>", "{a:1}" ) );
		assertEquals( "1!", render( "<tpl:var name=\"a\" />!", "{a:1}" ) );
	}

	@Test
	public void navigatePageFromUrl ()
	{
		// Without url the page comes from SERVER.REQUEST_URI; a url with %d gets the number there,
		// one without page= gets it appended, and an existing page value is replaced in place,
		// keeping the rest of the query as written.
		final String[][] cases = {
			{ "", "{p:5,'SERVER.REQUEST_URI':'/s?page=2'}", "2|/s?page=3" },
			{ " url=\"/s?page=%d\"", "{p:5}", "1|/s?page=2" },
			{ " url=\"/s/page\"", "{p:5}", "1|/s/page2" },
			{ " url=\"/s?page=2&x=1\"", "{p:5}", "2|/s?page=3&x=1" },
			{ " url=\"/s?q=a%20b&page=2\"", "{p:5}", "2|/s?q=a%20b&page=3" },
		};
		for ( final String[] c : cases ) {
			assertEquals( c[0], c[2], render( "<tpl:navigate total=\"p\" size=\"0\"" + c[0] + ">{page}|{next}</tpl:navigate>", c[1] ) );
		}
	}

	@Test
	public void functionsOnEmptyOrNegativeValues ()
	{
		assertEquals( "[]", render( "[{e|localof,0}]", "{e:''}" ) );
		assertEquals( "none none", render( "{x|emptyif,'none'} {e|emptyif,'none'}", "{e:''}" ) );
		// round gives -3 for -2.7; with d=-2 it rounds to hundreds, so -1270 becomes -1300; -2
		// counts as even.
		assertEquals( "-3 -1300 even", render( "{a|round} {b|round,d} {n|oddif,'even','odd'}", "{a:-2.7,b:-1270,d:-2,n:-2}" ) );
		assertEquals( "a", render( "{'yes'|iif,'a','b'}", "{}" ) );
	}

	// rules

	@Test
	public void variableWithFunctionChain ()
	{
		// substr,n,3 reads n=2 from the data: start 2, length 3, giving cde; z=0 counts as empty
		// for emptyif.
		assertEquals( "ABC cde none", render( "{u.name|left,3|uppercase} {u.name|substr,n,3} {z|emptyif,'none'}",
				"{u:{name:'abcdef'},n:2,z:0}" ) );
	}

	@Test
	public void ifElseifElseAndUnless ()
	{
		final String tpl = "<tpl:if name=\"n\" value=\"1\">one<tpl:elseif name=\"n\" value=\"2\">two<tpl:else>many</tpl:if>"
				+ "|<tpl:unless name=\"n\" opcode=\"more\" value=\"1\">low</tpl:unless>";
		assertEquals( "one|low", render( tpl, "{n:1}" ) );
		assertEquals( "two|", render( tpl, "{n:2}" ) );
		assertEquals( "many|", render( tpl, "{n:3}" ) );
	}

	@Test
	public void conditionOpcodes ()
	{
		final String json = "{n:6,s:'abc',t:'abc',e:'',z:'0'}";
		// Without opcode the test is non-empty; '0' is empty yet exists; value="t" names a
		// variable, while quoted 'abc' is literal; bitand holds when n&value is not 0, as with
		// 6&2=2 but not 6&1=0.
		final String[][] cases = {
			{ "name=\"s\"", "Y" }, { "name=\"e\"", "" }, { "name=\"e\" opcode=\"empty\"", "Y" },
			{ "name=\"z\" opcode=\"empty\"", "Y" }, { "name=\"z\" opcode=\"exist\"", "Y" },
			{ "name=\"q\" opcode=\"notexist\"", "Y" }, { "name=\"s\" value=\"t\"", "Y" },
			{ "name=\"s\" opcode=\"notequal\" value=\"'abc'\"", "" }, { "name=\"n\" opcode=\"number\"", "Y" },
			{ "name=\"s\" opcode=\"number\"", "" }, { "name=\"n\" opcode=\"even\"", "Y" },
			{ "name=\"n\" opcode=\"odd\"", "" }, { "name=\"n\" opcode=\"more\" value=\"6\"", "" },
			{ "name=\"n\" opcode=\"notmore\" value=\"6\"", "Y" }, { "name=\"n\" opcode=\"less\" value=\"6\"", "" },
			{ "name=\"n\" opcode=\"notless\" value=\"6\"", "Y" }, { "name=\"n\" opcode=\"firstof\" value=\"5\"", "Y" },
			{ "name=\"n\" opcode=\"lastof\" value=\"5\"", "" }, { "name=\"n\" opcode=\"bitand\" value=\"2\"", "Y" },
			{ "name=\"n\" opcode=\"bitand\" value=\"1\"", "" },
		};
		for ( final String[] c : cases ) {
			assertEquals( c[0], c[1], render( "<tpl:if " + c[0] + ">Y</tpl:if>", json ) );
		}
	}

	@Test
	public void loopSizeRowidAndDictionary ()
	{
		final String json = "{l:[{t:'a'},{t:'b'},{t:'c'}],d:{x:'1',y:'2',z:'3'}}";
		// rowid names a row counter from 1; opcode later with no name holds from the second row
		// on, giving commas between items.
		assertEquals( "1a 2b ", render( "<tpl:loop name=\"l\" size=\"2\" rowid=\"i\">{i}{t} </tpl:loop>", json ) );
		assertEquals( "a,b,c", render( "<tpl:loop name=\"l\"><tpl:if opcode=\"later\">,</tpl:if>{t}</tpl:loop>", json ) );
		assertEquals( "2:2", render( "<tpl:loop name=\"d\" base=\"2\" size=\"1\">{ROWID}:{VALUE}</tpl:loop>", json ) );
	}

	@Test
	public void navigatePager ()
	{
		// Five pages, current page 3 from the url and size 3 list pages 3 to 5; prior and next
		// hold the urls of pages 2 and 4.
		assertEquals( "/list?page=2 [3]<a href=\"/list?page=4\">4</a><a href=\"/list?page=5\">5</a> /list?page=4",
				render( "<tpl:navigate total=\"pages\" url=\"/list?page=3\" size=\"3\">{prior} <tpl:loop name=\"list\">"
						+ "<tpl:if name=\"current\">[{title}]<tpl:else><a href=\"{href}\">{title}</a></tpl:if>"
						+ "</tpl:loop> {next}</tpl:navigate>", "{pages:5}" ) );
		assertEquals( "", render( "<tpl:navigate total=\"pages\" url=\"/list\" smart=\"1\">{page}</tpl:navigate>", "{pages:1}" ) );
	}

	@Test
	public void unknownFunctionNamesItself ()
	{
		assertEquals( "unknown function nope", render( "{a|Nope}", "{a:1}" ) );
	}

	@Test
	public void includeRendersNamedTemplate ()
	{
		files.put( "part", "({a})" );
		// The include name is an expression, so 'part' is quoted; the included text sees the same
		// data.
		assertEquals( "[(1)]", render( "[<tpl:include name=\"'part'\"/>]", "{a:1}" ) );
	}
}
