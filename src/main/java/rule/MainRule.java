/*
 * Rewrites a phone number between the old and new form of its area prefix. process strips
 * separators, then runs a small state machine: START finds where the international or national
 * prefix ends, PARSE_SOTHUEBAO scans the prefix table the constructor fills, and FINISH or UNKNOWN
 * ends the call. An old-prefix match records the new form, a new-prefix match restores the old
 * form, and anything else is recorded unchanged.
 */
package rule;

public class MainRule extends AbstractRule {

	static final int STATE_START = 0;
	static final int STATE_UNKNOWN = 1;
	static final int STATE_PARSE_SOTHUEBAO = 2;
	static final int STATE_FINISH = 3;

	/**
	 * Parallel arrays: slot i of oldNumber pairs with slot i of newNumber. Unfilled slots stay
	 * null and are skipped, and the scan reads only slots 0 to 62.
	 */
	String[] oldNumber = new String[100];
	String[] newNumber = new String[100];

	public MainRule() {
		oldNumber[0] = "33";
		newNumber[0] = "203";

		oldNumber[1] = "240";
		newNumber[1] = "204";

		oldNumber[2] = "25";
		newNumber[2] = "205";

		oldNumber[3] = "26";
		newNumber[3] = "206";

		oldNumber[4] = "27";
		newNumber[4] = "207";

		oldNumber[5] = "280";
		newNumber[5] = "208";

		oldNumber[6] = "281";
		newNumber[6] = "209";

		oldNumber[9] = "22";
		newNumber[9] = "212";

		oldNumber[10] = "231";
		newNumber[10] = "213";

		oldNumber[11] = "20";
		newNumber[11] = "214";

		oldNumber[12] = "230";
		newNumber[12] = "215";

		oldNumber[13] = "29";
		newNumber[13] = "216";

		oldNumber[16] = "320";
		newNumber[16] = "220";

		oldNumber[17] = "321";
		newNumber[17] = "221";

		oldNumber[18] = "241";
		newNumber[18] = "222";

		oldNumber[19] = "31";
		newNumber[19] = "225";

		oldNumber[20] = "351";
		newNumber[20] = "226";

		oldNumber[21] = "36";
		newNumber[21] = "227";

		oldNumber[22] = "350";
		newNumber[22] = "228";

		oldNumber[23] = "30";
		newNumber[23] = "229";

		oldNumber[24] = "52";
		newNumber[24] = "232";

		oldNumber[25] = "53";
		newNumber[25] = "233";

		oldNumber[26] = "54";
		newNumber[26] = "234";

		oldNumber[27] = "510";
		newNumber[27] = "235";

		oldNumber[28] = "511";
		newNumber[28] = "236";

		oldNumber[29] = "37";
		newNumber[29] = "237";

		oldNumber[30] = "38";
		newNumber[30] = "238";

		oldNumber[31] = "39";
		newNumber[31] = "239";

		oldNumber[32] = "4";
		newNumber[32] = "24";

		oldNumber[33] = "61";
		newNumber[33] = "251";

		oldNumber[34] = "62";
		newNumber[34] = "252";

		oldNumber[61] = "64";
		newNumber[61] = "254";

		oldNumber[35] = "55";
		newNumber[35] = "255";

		oldNumber[36] = "56";
		newNumber[36] = "256";

		oldNumber[37] = "57";
		newNumber[37] = "257";

		oldNumber[38] = "58";
		newNumber[38] = "258";

		oldNumber[39] = "68";
		newNumber[39] = "259";

		oldNumber[40] = "60";
		newNumber[40] = "260";

		oldNumber[41] = "501";
		newNumber[41] = "261";

		oldNumber[42] = "500";
		newNumber[42] = "262";

		oldNumber[43] = "63";
		newNumber[43] = "263";

		oldNumber[44] = "59";
		newNumber[44] = "269";

		oldNumber[45] = "70";
		newNumber[45] = "270";

		oldNumber[46] = "651";
		newNumber[46] = "271";

		oldNumber[47] = "72";
		newNumber[47] = "272";

		oldNumber[48] = "73";
		newNumber[48] = "273";

		oldNumber[49] = "650";
		newNumber[49] = "274";

		oldNumber[50] = "75";
		newNumber[50] = "275";

		oldNumber[51] = "66";
		newNumber[51] = "276";

		oldNumber[52] = "67";
		newNumber[52] = "277";

		oldNumber[62] = "8";
		newNumber[62] = "28";

		oldNumber[53] = "780";
		newNumber[53] = "290";

		oldNumber[54] = "781";
		newNumber[54] = "291";

		oldNumber[55] = "710";
		newNumber[55] = "292";

		oldNumber[56] = "711";
		newNumber[56] = "293";

		oldNumber[57] = "74";
		newNumber[57] = "294";

		oldNumber[58] = "76";
		newNumber[58] = "296";

		oldNumber[59] = "77";
		newNumber[59] = "297";

		oldNumber[60] = "79";
		newNumber[60] = "299";
	}

	@Override
	public void process(String phoneno) {
		// Removes whitespace, '|' and '-' characters, so spaced or dashed input matches the same
		// prefixes.
		String number = phoneno.replaceAll("[\\s|-]", "");

		int index = 0;
		int state = STATE_START;

		while (true) {
			switch (state) {
				case STATE_START:
					// The two international forms are tested before the lone '0', since otherwise
					// "0084" would be taken as a national '0' and parsing would start at "084".
					if (number.indexOf("+84") == 0) {
						index += "+84".length();
						state = STATE_PARSE_SOTHUEBAO;
						continue;
					}

					if (number.indexOf("0084") == 0) {
						index += "0084".length();
						state = STATE_PARSE_SOTHUEBAO;
						continue;
					}

					// Also covers empty input: the length guard avoids charAt and the number falls
					// through to UNKNOWN.
					if (index < number.length() && number.charAt(index) == '0') {
						index += 1;
						state = STATE_PARSE_SOTHUEBAO;
						continue;
					}

					state = STATE_UNKNOWN;
					break;

				// Reached when no prefix was found or no table entry validated; status is 5.
				case STATE_UNKNOWN:
					setStatus(5);
					setOriginal(number);
					setConverted(number);
					return;

				case STATE_PARSE_SOTHUEBAO:
					// Defaults to UNKNOWN so that a scan without a valid match reports status 5 on
					// the next loop pass.
					state = STATE_UNKNOWN;

					// Slots are tried in index order and the first valid match wins. Example:
					// "0332345678" gives index 1; slot 0's "33" matches, the next digit '2'
					// exceeds '1' and 7 digits remain, so the converted value is "02032345678".
					for (int i = 0; i < 63; i++) {
						if (oldNumber[i] == null || newNumber[i] == null) {
							continue;
						}

						if (number.startsWith(oldNumber[i], index)) {
							boolean isValid = false;
							// The digit right after the prefix must exist and be 2 to 9; a 0 or 1
							// there rejects this slot.
							if (number.length() > index + oldNumber[i].length()
									&& number.charAt(index + oldNumber[i].length()) > '1') {
								// prefixes "4" and "8" are followed by 8 digits, all others by 7
								if (!(i == 62 || i == 32)) {
									if ((number.length() - index - oldNumber[i].length()) == 7) {
										isValid = true;
									}
								} else {
									if ((number.length() - index - oldNumber[i].length()) == 8) {
										isValid = true;
									}
								}
							}
							if (isValid) {
								state = STATE_FINISH;
								setStatus(3);
								setOriginal(number);
								setConverted(number.substring(0, index) + newNumber[i] + number.substring(index + oldNumber[i].length()));
								// Leaves only the for loop; the switch break below returns to the
								// while loop, which sees FINISH and returns.
								break;
							}
						} else if (number.startsWith(newNumber[i], index)) {
							boolean isValid = false;
							if (number.length() > index + newNumber[i].length()
									&& number.charAt(index + newNumber[i].length()) > '1') {
								if (!(i == 62 || i == 32)) {
									if ((number.length() - index - newNumber[i].length()) == 7) {
										isValid = true;
									}
								} else {
									if ((number.length() - index - newNumber[i].length()) == 8) {
										isValid = true;
									}
								}
							}
							if (isValid) {
								state = STATE_FINISH;
								setStatus(4);
								setOriginal(number.substring(0, index) + oldNumber[i] + number.substring(index + newNumber[i].length()));
								setConverted(number);
								break;
							}
						}

					}
					break;

				case STATE_FINISH:
					return;
			}

		}
	}

}
