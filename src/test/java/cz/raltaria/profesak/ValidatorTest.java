/*
 * Checks the Validator helpers on EditText fields built with the app context. It covers e-mail
 * matching of the whole string, personal ids parsed to a birth date or null, whole numbers with an
 * optional minus, and decimal numbers with an optional sign. born formats the returned date so
 * each personal-id case reads as one string.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import cz.raltaria.profesak.utils.Validator;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

	private static EditText field(String text) {
		EditText edit = new EditText(TestApp.context());
		edit.setText(text);
		return edit;
	}

	private static String born(String personalId) {
		Date date = Validator.personalId(field(personalId));
		// Formats the date as "d.M.yyyy HH:mm" and keeps null as null; the 00:00 in every expected
		// value shows the date falls at midnight.
		return date == null ? null : new SimpleDateFormat("d.M.yyyy HH:mm").format(date);
	}

	/** The README example: a form with an e-mail, a personal id, a count and a price. */
	@Test
	public void readmeExampleChecksAForm() {
		// "855615/0009" has month 56, which is 6 + 50, so it gives 15 June 1985, and the slash is
		// accepted.
		EditText mail = field("jan.novak@example.cz"), id = field("855615/0009"),
				count = field("-12"), price = field("+3.14");

		// "-12" passes as a whole number, and "+3.14" passes as a decimal, because a plus sign is
		// allowed there together with a fraction.
		boolean ok = Validator.email(mail.getText().toString())
				&& Validator.number(count)
				&& Validator.decimalNumber(price);
		Date born = Validator.personalId(id);

		assertTrue(ok);
		assertEquals("15.6.1985 00:00", new SimpleDateFormat("d.M.yyyy HH:mm").format(born));
	}

	@Test
	public void emailMustMatchAsAWhole() {
		for (String good : new String[] {"a@b.cz", "jan_novak+quiz@mail.example.com", "a-b.c@x-y.info"})
			assertTrue(good, Validator.email(good));
		for (String bad : new String[] {"", "a@b", "a@b.c", "a@b.c1", ".a@b.cz", "a..b@c.cz", "a b@c.cz",
				"a@b.cz ", "a@@b.cz", "@b.cz"})
			assertFalse(bad, Validator.email(bad));
	}

	@Test
	public void personalIdGivesTheBirthDateOrNull() {
		assertEquals("15.6.1985 00:00", born("8556150009"));    // woman: month + 50
		assertEquals("15.3.2005 00:00", born("050315/0010"));   // below 20 is 20xx
		// A year of 20 is not below 20, so it falls in the 1900s.
		assertEquals("1.1.1920 00:00", born("2001010000"));
		assertEquals("15.4.1932 00:00", born("320415123"));     // nine digits for 21 to 52
		assertNull(born(""));
		assertNull(born("8"));
		assertNull(born("85561500"));
		assertNull(born("85a6150009"));
		assertNull(born("85561500090"));
		assertNull(born("8556150000"));                         // not divisible by 11
		assertNull(born("550415123"));                          // nine digits outside 21 to 52
		assertNull(born("200415123"));
		assertNull(born("320415000"));                          // nine digits ending 000
		assertNull(born("8513150008"));                         // month 13
		assertNull(born("8563150002"));                         // month 63 - 50 = 13
		assertNull(born("8550150000"));                         // month 50 - 50 = 0
		assertNull(born("8506320000"));                         // day 32
		assertNull(born("8504000010"));                         // day 00
		assertNull(born("8504310001"));                         // 31 April
		assertNull(Validator.personalId(null));
	}

	@Test
	public void numberIsAnOptionalMinusAndDigits() {
		for (String good : new String[] {"0", "7", "-7", "0042", "12345678901234567890"})
			assertTrue(good, Validator.number(field(good)));
		// "+7" fails here, as a whole number only takes a minus, and "1e3" shows that no exponent
		// form is accepted.
		for (String bad : new String[] {"", "+7", "-", "7-", "1.5", "12 ks", "1e3"})
			assertFalse(bad, Validator.number(field(bad)));
		// A null field gives false rather than throwing.
		assertFalse(Validator.number(null));
	}

	@Test
	public void decimalNumberIsASignedDecimalOrAWholeNumber() {
		for (String good : new String[] {"5", "-5", "55", "3.14", "-3.14", "+3.14", "0.5"})
			assertTrue(good, Validator.decimalNumber(field(good)));
		// "+5" fails but "+3.14" passes, so a plus sign needs a fraction. "1." and ".5" fail, so
		// the point needs digits on both sides, and "1,5" fails because only a point separates the
		// fraction.
		for (String bad : new String[] {"", "+5", "1.", ".5", "-.5", "1.2.3", "1,5", "+", "a1"})
			assertFalse(bad, Validator.decimalNumber(field(bad)));
		assertFalse(Validator.decimalNumber(null));
	}
}
