/*
 * Measures an auto-sizing text view with native graphics, so text widths are real, and checks that
 * long text shrinks to fit inside the padding and grows back when the view gets wider.
 */
package kr.co.fensaza.edubank.hunetlib.controls;

import static org.junit.Assert.assertTrue;

import android.view.View.MeasureSpec;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoSizeTextViewTest {
    private static final String LONG = "아주 긴 안내 문장이 고정된 폭의 상자 안에 들어가려면 글자가 작아져야 합니다";

    /**
     * Builds a view with 20 pixels of padding on each side and measures it at an exact width and
     * 80 pixels high, which makes the view fit its text.
     */
    private static AutoSizeTextView fitted(String text, int width) {
        AutoSizeTextView view = new AutoSizeTextView(RuntimeEnvironment.getApplication());
        view.setPadding(20, 0, 20, 0);
        view.setText(text);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void longTextShrinksToFitThePaddedWidth() {
        AutoSizeTextView shortText = fitted("짧은 글", 300);
        AutoSizeTextView longText = fitted(LONG, 300);

        assertTrue(longText.getTextSize() < shortText.getTextSize());
        // With a width of 300 and 40 of padding, the long text must measure under 260 at the size
        // the view chose.
        assertTrue(longText.getPaint().measureText(LONG) < 300 - 40);

        // A wider box (a width change, as on layout) lets the same text grow again.
        float narrow = longText.getTextSize();
        // Laying the view out at 600 wide changes its width, so it refits the same text at a
        // larger size.
        longText.layout(0, 0, 600, 80);
        assertTrue(longText.getTextSize() > narrow);
    }
}
