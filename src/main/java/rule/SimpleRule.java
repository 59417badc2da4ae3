/*
 * Swaps a leading 0 for 1 (status 3), or a leading 1 for 0 in the original (status 4); other input
 * is recorded unchanged with status 5.
 */
package rule;

public class SimpleRule extends AbstractRule {

    @Override
    public void process(String phone) {
        // Input must be non-empty, or charAt(0) throws.
        if (phone.charAt(0) == '0') {
            setStatus(3);
            setOriginal(phone);
            setConverted("1" + phone.substring(1));
        } else if (phone.charAt(0) == '1') {
            setStatus(4);
            setOriginal("0" + phone.substring(1));
            setConverted(phone);
        } else {
            setStatus(5);
            setOriginal(phone);
            setConverted(phone);
        }
    }

}
