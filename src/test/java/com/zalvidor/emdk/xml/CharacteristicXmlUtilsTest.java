/*
 * Exercises CharacteristicXmlUtils on XmlDocument inputs built with doc and compares the rendered
 * text with assertXml, so attribute order and quoting do not matter. The cases cover
 * round-tripping every element kind, marking named characteristics as errors and then stamping a
 * version on them, and lookups of versions, param names and queries. They also cover replacing
 * named params, turning one parm into a parm-error, and appending a snippet before the root's
 * close tag.
 */
package com.zalvidor.emdk.xml;

import static com.zalvidor.emdk.xml.XmlAssert.assertXml;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules of the Characteristic XML library that the service's answers rest on. */
public class CharacteristicXmlUtilsTest {

    /**
     * Wraps a body in the wap-provisioningdoc root; an empty body gives a root with no children.
     */
    static String doc(String body) {
        return "<wap-provisioningdoc>" + body + "</wap-provisioningdoc>";
    }

    @Test
    public void everyElementKindRendersBackTheSame() {
        String xml = doc("<characteristic type=\"A\" version=\"4.1\"><parm name=\"P\" value=\"1\"/><parm-query name=\"Q\"/>"
                + "<parm name=\"D\" value=\"2\" default=\"3\"/><characteristic type=\"B\"><parm-error name=\"E\" value=\"\" desc=\"bad\"/></characteristic></characteristic>"
                + "<characteristic-error type=\"C\" version=\"4.2\" desc=\"why\"><parm name=\"F\" value=\"&lt;4&amp;\"/></characteristic-error>"
                + "<characteristic-query type=\"Q\"/>");

        // updateValue for a type that does not occur leaves the document unchanged. The output
        // therefore shows that every kind, a default attribute, and the escaped &lt; and &amp; in
        // a value all survive parsing and rendering.
        assertXml(xml, CharacteristicXmlUtils.updateValue(new XmlDocument(xml), "none", "4.2").toString());
    }

    @Test
    public void renderXmlMarksOnlyTheNamedCharacteristics() {
        XmlDocument request = new XmlDocument(doc("<characteristic type=\"MX\" version=\"4.3\"><parm-query name=\"V\"/></characteristic>"
                + "<characteristic-query type=\"MX\"/><characteristic-query type=\"Clock\"/>"));

        // renderXml marks each MX characteristic and query. The characteristic becomes a
        // characteristic-error that keeps version 4.3 and its children, the query becomes a
        // childless characteristic-error, and the Clock query stays as it was.
        String marked = CharacteristicXmlUtils.renderXml(request, "MX", "m");

        assertXml(doc("<characteristic-error type=\"MX\" version=\"4.3\" desc=\"m\"><parm-query name=\"V\"/></characteristic-error>"
                + "<characteristic-error type=\"MX\" desc=\"m\"/><characteristic-query type=\"Clock\"/>"), marked);
        // updateValue then sets version 4.2 on both MX errors, replacing 4.3 on one and adding a
        // version where there was none.
        assertXml(doc("<characteristic-error type=\"MX\" version=\"4.2\" desc=\"m\"><parm-query name=\"V\"/></characteristic-error>"
                        + "<characteristic-error type=\"MX\" version=\"4.2\" desc=\"m\"/><characteristic-query type=\"Clock\"/>"),
                CharacteristicXmlUtils.updateValue(new XmlDocument(marked), "MX", "4.2").toString());
    }

    @Test
    public void lookupsFindTheNamedCharacteristic() {
        XmlDocument request = new XmlDocument(doc("<characteristic-query type=\"Clock\"/><characteristic type=\"mx\" version=\"4.3\">"
                + "<parm-query name=\"Version\"/><parm name=\"Other\" value=\"1\"/></characteristic><characteristic-query type=\"MX\"/>"));

        // The lowercase type mx is found for MX, so type matching ignores case here; a query with
        // no version gives null.
        assertEquals("4.3", CharacteristicXmlUtils.getValue(request, "MX"));
        assertNull(CharacteristicXmlUtils.getValue(new XmlDocument(doc("<characteristic-query type=\"MX\"/>")), "MX"));
        // Names come in document order, whatever the param kind; an absent type gives null, not an
        // empty array.
        assertArrayEquals(new String[] {"Version", "Other"}, CharacteristicXmlUtils.getParamNames(request, "MX"));
        assertNull(CharacteristicXmlUtils.getParamNames(request, "Wifi"));
        // listQueries gives the types of characteristic-queries in document order, and null when
        // there are none.
        assertArrayEquals(new String[] {"Clock", "MX"}, CharacteristicXmlUtils.listQueries(request));
        assertNull(CharacteristicXmlUtils.listQueries(new XmlDocument(doc("<characteristic type=\"MX\"/>"))));
    }

    @Test
    public void editsReplaceNamedParamsOfAnyKind() {
        // In Other, value comes before name, so matching must not depend on attribute order.
        XmlDocument request = new XmlDocument(doc("<characteristic type=\"MX\"><parm-query name=\"Version\"/><parm value=\"7\" name=\"Other\"/></characteristic>"));

        // Each named param, whatever its kind, becomes a parm carrying the paired value; the empty
        // string gives value="".
        assertXml(doc("<characteristic type=\"MX\"><parm name=\"Version\" value=\"\"/><parm name=\"Other\" value=\"8\"/></characteristic>"),
                CharacteristicXmlUtils.applyEdits(request, new String[] {"Version", "Other"}, new String[] {"", "8"}).toString());
        // Names and values of different lengths give a document that is not valid rather than an
        // exception.
        assertFalse(CharacteristicXmlUtils.applyEdits(request, new String[] {"Version", "Other"}, new String[] {""}).isValid());
    }

    @Test
    public void renderFilteredTurnsTheNamedParmIntoAParmError() {
        XmlDocument error = new XmlDocument(doc("<characteristic-error type=\"MX\" version=\"4.2\" desc=\"d\"><parm name=\"Version\" value=\"\"/>"
                + "<parm name=\"Other\" value=\"1\"/></characteristic-error><characteristic type=\"Clock\"><parm name=\"Version\" value=\"\"/></characteristic>"));

        // Only the Version parm inside the MX error becomes a parm-error, with the given value and
        // desc. Other is kept, and the Clock characteristic's own Version parm is untouched
        // because its type differs.
        assertXml(doc("<characteristic-error type=\"MX\" version=\"4.2\" desc=\"d\"><parm-error name=\"Version\" value=\"\" desc=\"d\"/>"
                        + "<parm name=\"Other\" value=\"1\"/></characteristic-error><characteristic type=\"Clock\"><parm name=\"Version\" value=\"\"/></characteristic>"),
                CharacteristicXmlUtils.renderFiltered(error, "MX", "Version", "", "d"));
    }

    @Test
    public void snippetsAddAnElementBeforeTheRootCloses() {
        String[] names = {"Version"};
        String[] values = {"1.0"};

        // The new characteristic follows the existing children. A null desc gives a plain
        // characteristic, and a null default writes no default attribute.
        assertXml(doc("<characteristic-query type=\"MX\"/><characteristic type=\"MX\"><parm name=\"Version\" value=\"1.0\"/></characteristic>"),
                CharacteristicXmlUtils.buildSnippet(new XmlDocument(doc("<characteristic-query type=\"MX\"/>")), "MX", null, names, values, new String[] {null}));
        // A null document starts from an empty root; a desc makes the element a
        // characteristic-error, and the default 0 is written on the parm.
        assertXml(doc("<characteristic-error type=\"Permission Error\" desc=\"no\"><parm name=\"Version\" value=\"1.0\" default=\"0\"/></characteristic-error>"),
                CharacteristicXmlUtils.buildSnippet(null, "Permission Error", "no", names, values, new String[] {"0"}));
        // An empty defaults array against one name and one value adds no element, leaving only the
        // bare root.
        assertXml(doc(""), CharacteristicXmlUtils.buildDocument(null, "MX", null, names, values, new String[0]).toString());
    }
}
