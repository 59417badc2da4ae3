/*
 * Checks the number rules through the status and the two forms they record: DSConverter as the
 * list uses it, MainRule on lead-ins, digit counts and separators, and SimpleRule's swap of a
 * leading 0 and 1.
 */
package rule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import main.DSConverter;

public class RulesTest {

	/** status, original (old form), converted (new form) */
	static String result(AbstractRule rule, String number) {
		rule.process(number);
		// Joins status, old form and new form with spaces; an unknown number gives the input in
		// both forms.
		return rule.getStatus() + " " + rule.getOriginal() + " " + rule.getConverted();
	}

	static String main(String number) {
		return result(new MainRule(), number);
	}

	@Test
	public void converterGivesStatusAndBothFormsAsTheListUsesThem() {
		DSConverter old = new DSConverter("0333456789");
		assertEquals(3, old.getStatus());
		assertEquals("02033456789", old.convert());
		DSConverter renewed = new DSConverter("02033456789");
		assertEquals(4, renewed.getStatus());
		assertEquals("0333456789", renewed.reset());
		assertEquals(5, new DSConverter("0912345678").getStatus());
	}

	@Test
	public void leadInsKeepTheirFormAndOthersAreUnknown() {
		assertEquals("3 +84333456789 +842033456789", main("+84333456789"));
		assertEquals("4 0084333456789 00842033456789", main("00842033456789"));
		assertEquals("3 0333456789 02033456789", main("0333456789"));
		// Without a 0, 0084 or +84 lead-in the number is unknown.
		assertEquals("5 333456789 333456789", main("333456789"));
		assertEquals("5  ", main(""));
	}

	@Test
	public void prefixes4And8TakeEightDigitsAndTheOthersSeven() {
		assertEquals("3 0438234567 02438234567", main("0438234567"));
		// One digit short of the eight that prefix 4 takes, so unknown.
		assertEquals("5 043823456 043823456", main("043823456"));
		assertEquals("4 0838234567 02838234567", main("02838234567"));
		// One digit more than the seven that the other prefixes take, so unknown.
		assertEquals("5 03334567890 03334567890", main("03334567890"));
	}

	@Test
	public void digitAfterThePrefixMustBeAboveOne() {
		assertEquals("5 0331456789 0331456789", main("0331456789"));
		// "022" is no old 22-number here, since '0' follows; "0220" is the new form of 320.
		assertEquals("4 03202345678 02202345678", main("02202345678"));
	}

	@Test
	public void spacesAndDashesAreStripped() {
		assertEquals("3 0438234567 02438234567", main("043-823 4567"));
	}

	@Test
	public void simpleRuleSwapsLeadingZeroAndOne() {
		// Either way the old form starts with 0 and the new one with 1; a leading 9 is unknown and
		// left unchanged.
		assertEquals("3 0123 1123", result(new SimpleRule(), "0123"));
		assertEquals("4 0123 1123", result(new SimpleRule(), "1123"));
		assertEquals("5 9123 9123", result(new SimpleRule(), "9123"));
	}
}
