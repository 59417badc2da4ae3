package rule;

/**
 * Base of the number rules. process(String) reads one phone number and records its status (3 old
 * prefix, 4 new prefix, 5 unknown), its old form (original) and its new form (converted).
 */
public abstract class AbstractRule {

	private int status;
	private String original;
	private String converted;

	public abstract void process(String phone);

	public int getStatus() {
		return status;
	}

	public String getOriginal() {
		return original;
	}

	public String getConverted() {
		return converted;
	}

	protected void setStatus(int status) {
		this.status = status;
	}

	protected void setOriginal(String original) {
		this.original = original;
	}

	protected void setConverted(String converted) {
		this.converted = converted;
	}
}
