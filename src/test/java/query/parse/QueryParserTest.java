/*
 * These tests parse query strings with QueryParser and evaluate the resulting expression against
 * one fixed element that holds a "meds" list of three records. They cover path steps, index and
 * boolean filters, comparisons and arithmetic. They also cover the two failure kinds:
 * ParseException for bad syntax, and EventListener thrown during evaluation for mismatched operand
 * types.
 */
package query.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import org.junit.Test;
import query.data.Element;
import query.data.EventListener;
import query.data.ValueList;

public class QueryParserTest {

  /**
   * The third record has no "form" key, so it is the only one that passes the filter excluding
   * both pill and shot.
   */
  private static final Element ROOT = new Element().put("meds", new ValueList(
      new Element().put("name", "Aspirin").put("dose", 2).put("form", "pill"),
      new Element().put("name", "Insulin").put("dose", 10).put("form", "shot"),
      new Element().put("name", "Zinc").put("dose", 1.5)));

  /**
   * Each call builds a fresh parser over the query text, parses it, and evaluates the result
   * against ROOT, giving a single value, a list or null.
   */
  private static Object eval(String query) throws Exception {
    return new QueryParser(new StringReader(query)).parse().evaluate(ROOT);
  }

  @Test
  public void parsesAndEvaluatesPath() throws Exception {
    // A filter matching one record yields that record's field itself; a path over the whole list
    // yields a list of every record's field.
    assertEquals("Insulin", eval("meds[dose > 5].name"));
    assertEquals(Arrays.asList("Aspirin", "Insulin", "Zinc"), eval("meds.name"));
  }

  @Test
  public void indexFilter() throws Exception {
    // A numeric filter selects by zero-based index, and index 3 lies past the three records, so it
    // gives null.
    assertEquals("Zinc", eval("meds[2].name"));
    assertNull(eval("meds[3]"));
  }

  @Test
  public void andOrNot() throws Exception {
    assertEquals("Insulin", eval("meds[dose > 1 and form = \"shot\"].name"));
    assertEquals("Insulin", eval("meds[form = 'shot' or dose < 2].name"));
    assertEquals("Insulin", eval("meds[not form = 'pill'].name"));
    assertEquals("Zinc", eval("meds[not (form = 'pill' or form = 'shot')].name"));
    // When no record matches, the result is null rather than an empty list.
    assertNull(eval("meds[dose > 2 and dose < 10]"));
  }

  @Test
  public void comparisonsArithmeticAndLiterals() throws Exception {
    assertEquals("Insulin", eval("meds[dose - 2].name"));
    assertEquals("Zinc", eval("meds[dose <= 1.5].name"));
    assertEquals("Insulin", eval("meds[dose >= 10].name"));
    assertEquals("Insulin", eval("meds[dose != 2 and name > 'B'].name"));
    try {
      // Subtracting a number from a string parses fine but fails at evaluation, with EventListener
      // rather than ParseException.
      eval("meds[name - 1]");
      fail();
    } catch (EventListener expected) {
    }
  }

  @Test
  public void syntaxErrorsRaiseParseException() throws Exception {
    // Each query is malformed: a missing operand, a trailing dot, an unopened bracket, two items
    // in one bracket, and a bare keyword.
    for (String query : new String[] {"meds[dose >]", "meds.", "meds]", "[1 2]", "and"}) {
      try {
        eval(query);
        fail(query);
      } catch (ParseException expected) {
      }
    }
  }
}
