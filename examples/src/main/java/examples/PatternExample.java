package examples;

import com.obmerex.echannels.pattern.Pattern;
import com.obmerex.echannels.pattern.PatternManager;

/**
 * The shipped patterns through PatternManager: a few values converted to the text shown while a
 * field has focus and after it, and back.
 */
public class PatternExample {

	public static void main(String[] args) {
		PatternManager.setPatternProfile("PatternProfile.xml");
		PatternManager.setPatternDefineFile("Patterns.xml");
		PatternManager manager = PatternManager.getPatternManager();
		String[][] samples = {{"date", "20240229"}, {"time", "093015"}, {"phone", "13800138000"},
				{"amount", "-1234567.5"}, {"sex", "2"}, {"text", "hello"}};
		for (int i = 0; i < samples.length; i++) {
			Pattern pattern = manager.getPatternById(samples[i][0]);
			String focusOut = pattern.getFocusOutTextFromValue(samples[i][1]);
			System.out.println(samples[i][0] + ": " + samples[i][1] + " -> focus in [" + pattern.getFocusInTextFromValue(samples[i][1])
					+ "], focus out [" + focusOut + "] -> value " + pattern.getValueFromFocusOutText(focusOut));
		}
	}
}
