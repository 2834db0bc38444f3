package ru.ixrovo.jarcus2.misc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import com.ru.ingenico.jarcus2.I344Instruction;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ru.ixrovo.jarcus2.R;

/** The four-line pin-pad display drawing the terminal's I344 commands. */
@RunWith(RobolectricTestRunner.class)
public class I344Test {

    @Test
    public void fillAreaColoursItsLinesAndKeepsTheirText() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        I344 pad = new I344();
        // commitNow attaches the fragment synchronously, so its line views exist before
        // applyCommand runs and before findViewById looks them up.
        a.getFragmentManager().beginTransaction().add(android.R.id.content, pad).commitNow();
        I344Instruction text = new I344Instruction(I344Instruction.I344InstructionType.PRINT_LINE);
        text.setLineNumber((byte) 1);
        text.setLineContent("ВВЕДИТЕ ПИН");
        // lines 0 to 1 (startY 0, endY 31) filled black
        I344Instruction fill = new I344Instruction(I344Instruction.I344InstructionType.GRAPHIC_FILL_AREA);
        fill.setStartY((byte) 0);
        fill.setEndY((byte) 31);
        fill.setColor(I344Instruction.I344Color.BLACK);
        Bundle data = new Bundle();
        // The text command comes before the fill, so the check on line1 shows that a later fill
        // keeps the text already printed there.
        data.putSerializable("i344_cmd", new ArrayList<>(Arrays.asList(text, fill)));
        pad.applyCommand(data);

        TextView line1 = a.findViewById(R.id.line1);
        assertEquals("ВВЕДИТЕ ПИН", line1.getText().toString());
        assertEquals(0xffffffff, line1.getCurrentTextColor());
        assertEquals(0xffffffff, ((TextView) a.findViewById(R.id.line0)).getCurrentTextColor());
    }
}
