package main;

import rule.AbstractRule;
import rule.MainRule;

/**
 * Runs rule.MainRule on one phone number. getStatus gives 3 for an old prefix (convertable), 4 for
 * a new prefix (revertable) and 5 for an unknown number.
 */
public class DSConverter {

	private final AbstractRule rule = new MainRule();

	public DSConverter(String number) {
		rule.process(number);
	}

	public int getStatus() {
		return rule.getStatus();
	}

	/** The number in its new form. */
	public String convert() {
		return rule.getConverted();
	}

	/** The number in its old form. */
	public String reset() {
		return rule.getOriginal();
	}
}
