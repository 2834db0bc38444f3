/*
 * Robolectric tests for the cashiers reference book. setUp writes a cashiers file into the
 * reference-books folder, so the first login as "111" loads it into the operators table. Each test
 * then opens the list screen through the main menu and drives rows, the edit screen and the
 * floating add button with clicks and synthetic touches. It checks both the rows shown and the
 * database. Edit screens are built by hand from the intent the list started, and giveResult hands
 * their result back to the list. Dialogs are answered with yes(), and Host.idle advances the main
 * looper between steps.
 */
package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.quametix.armcassa.elements.FloatingActionButton;
import ru.quametix.armcassa.util.FileHelper;

/** The cashiers book — list, edit, delete, add with the floating button. */
@RunWith(RobolectricTestRunner.class)
public class CassirBookTest {

    /**
     * Logged-in main activity from setUp; tearDown passes it to Host.exit.
     */
    private FullScrMain main;

    @After
    public void tearDown() {
        Host.exit(main);
    }

    /**
     * The file has a header line, then rows of number;name;password;status. In the list test,
     * status 1 shows as administrator and 0 as operator. Logging in with the first row's password
     * gives an admin session, which the reference-book menu is used under.
     */
    @Before
    public void setUp() throws Exception {
        // the device's cashiers book, loaded into the database at the first login
        Files.write(new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "sprCassir").toPath(),
                "numCassira;nameCassir;passCassir;statusOperator\n1;Иванова Анна;111;1\n2;Петров Пётр;222;0\n"
                        .getBytes(StandardCharsets.UTF_8));
        main = Host.startAndLogin("111").get();
    }

    @Test
    public void listShowsCashiersTapOpensOneSwipeDeletes() {
        ViewSprCassir list = openList();
        // The list text gives each row's name, number and role on separate lines, in the file's
        // order.
        assertEquals("Иванова Анна\n1\nАдминистратор\nПетров Пётр\n2\nОператор",
                Host.texts(list.findViewById(R.id.LinLayVertVCassirList)));

        // row returns the first row whose text starts with the given name.
        View row = row(list, "Петров Пётр");
        row.performClick();
        // A tap opens the edit screen for a result, passing the cashier's number in the extra
        // sSelectedCassir; 2 is the second row.
        assertEquals(2, shadowOf(list).getNextStartedActivityForResult().intent.getIntExtra("sSelectedCassir", 0));

        // A press at x = 1 released at half the row width is the swipe that raises the delete
        // question.
        swipe(row);
        assertTrue(Host.texts(ShadowAlertDialog.getLatestAlertDialog()).contains(list.getString(R.string.msgDelCassir)));
        yes();
        // The deleted row stays in the list with its name text replaced by the deleted message; it
        // is not removed.
        assertEquals(list.getString(R.string.msgDeleted), ((TextView) row.findViewById(R.id.textViewCassirName)).getText().toString());
        // Only the first cashier remains in the operators table.
        assertEquals("1;Иванова Анна", BooksImportTest.rows("SELECT codeOperator, nameOperator FROM operators"));
    }

    @Test
    public void editSavesWithChecksAndDeletes() {
        ViewSprCassir list = openList();
        row(list, "Петров Пётр").performClick();
        ShadowActivity.IntentForResult req = shadowOf(list).getNextStartedActivityForResult();
        ViewSelectedCassir sel = Robolectric.buildActivity(ViewSelectedCassir.class, req.intent).setup().get();
        EditText name = sel.findViewById(R.id.edTextNameCassir);
        EditText pwd = sel.findViewById(R.id.edTextPwdCassir);
        assertEquals("Петров Пётр", name.getText().toString());
        assertEquals("222", pwd.getText().toString());

        name.setText("");
        // An empty name is refused with a toast, and the screen stays open.
        assertToast(sel, R.id.butSaveSelCassir, R.string.msgNameCassirEmpty);
        name.setText("Петров П.");
        pwd.setText("111");
        // 111 is the other cashier's password, so duplicate passwords are refused.
        assertToast(sel, R.id.butSaveSelCassir, R.string.msgPwdExists);
        pwd.setText("444");
        sel.findViewById(R.id.butSaveSelCassir).performClick();
        // Only a successful save finishes the screen; handing its result back makes the list show
        // the new name.
        giveResult(list, req, sel);
        assertEquals("Петров П.", ((TextView) row(list, "Петров П.").findViewById(R.id.textViewCassirName)).getText().toString());
        assertEquals("Петров П.;444", BooksImportTest.rows("SELECT nameOperator, passwordOp FROM operators WHERE codeOperator = 2"));

        row(list, "Петров П.").performClick();
        req = shadowOf(list).getNextStartedActivityForResult();
        sel = Robolectric.buildActivity(ViewSelectedCassir.class, req.intent).setup().get();
        sel.findViewById(R.id.butDelCassir).performClick();
        yes();
        giveResult(list, req, sel);
        // An empty string from rows means no operator with code 2 is left.
        assertEquals("", BooksImportTest.rows("SELECT nameOperator FROM operators WHERE codeOperator = 2"));
        assertTrue(Host.texts(list.findViewById(R.id.LinLayVertVCassirList)).contains(list.getString(R.string.msgDeleted)));
    }

    @Test
    public void floatingButtonAddsCashier() {
        ViewSprCassir list = openList();
        // Host.find looks inside the screen's layout for the button by its class.
        FloatingActionButton fab = Host.find(list.findViewById(R.id.LinLayVertVSprCassir), FloatingActionButton.class);
        // The button starts hidden and appears after about two seconds of idle time; waiting 2100
        // ms leaves a margin.
        assertFalse(fab.isShown());
        Host.idle(2100);
        assertTrue(fab.isShown());
        touch(fab, MotionEvent.ACTION_DOWN, 5);
        // Down and up at the same x = 5 count as a tap, not a drag.
        touch(fab, MotionEvent.ACTION_UP, 5);
        ShadowActivity.IntentForResult req = shadowOf(list).getNextStartedActivityForResult();
        // Number 0 in the extra marks a new cashier; the default -1 would show that the extra was
        // missing.
        assertEquals(0, req.intent.getIntExtra("sSelectedCassir", -1));

        ViewSelectedCassir sel = Robolectric.buildActivity(ViewSelectedCassir.class, req.intent).setup().get();
        // In add mode Save is disabled, so the Add button is used instead.
        assertFalse(sel.findViewById(R.id.butSaveSelCassir).isEnabled());
        ((EditText) sel.findViewById(R.id.edTextNameCassir)).setText("Сидорова Ольга");
        sel.findViewById(R.id.butAddCassir).performClick();
        yes();
        // Adding with an empty password is refused only after the confirmation is answered.
        assertEquals(sel.getString(R.string.msgPwdCassirEmpty), Host.toast());
        ((EditText) sel.findViewById(R.id.edTextPwdCassir)).setText("333");
        sel.findViewById(R.id.butAddCassir).performClick();
        yes();
        giveResult(list, req, sel);
        // The list may refill asynchronously, so the test waits up to 10 s for the third row.
        assertTrue(Host.waitFor(() -> ((ViewGroup) list.findViewById(R.id.LinLayVertVCassirList)).getChildCount() == 3, 10000));
        // The new cashier gets the next number, 3, and status 0.
        assertEquals("3;Сидорова Ольга;333;0", BooksImportTest.rows(
                "SELECT codeOperator, nameOperator, passwordOp, statusOpr FROM operators WHERE codeOperator = 3"));
        assertTrue(Host.texts(list.findViewById(R.id.LinLayVertVCassirList)).contains("Сидорова Ольга"));
    }

    /** Main menu → Reference books → View → Cashiers; the list loaded. */
    private ViewSprCassir openList() {
        BooksImportTest.menu(main, 1, 1);
        Intent i = shadowOf(main).getNextStartedActivity();
        // The main menu must start the list screen, which is then built from that very intent.
        assertEquals(ViewSprCassir.class.getName(), i.getComponent().getClassName());
        ViewSprCassir list = Robolectric.buildActivity(ViewSprCassir.class, i).setup().get();
        Host.idle(200);
        // The list counts as loaded once both file rows are shown and the dialog from Host.dialog
        // is gone; 50 more ms let the remaining posted work run.
        assertTrue(Host.waitFor(() -> ((ViewGroup) list.findViewById(R.id.LinLayVertVCassirList)).getChildCount() == 2
                && !Host.dialog().isShowing(), 10000));
        Host.idle(50);
        return list;
    }

    private static View row(Activity list, String name) {
        ViewGroup rows = list.findViewById(R.id.LinLayVertVCassirList);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Host.texts(rows.getChildAt(i)).startsWith(name))
                return rows.getChildAt(i);
        // A missing row fails the test at once instead of returning null.
        throw new AssertionError("no row " + name);
    }

    /** The edit screen finished: its result goes back to the list, as the system does. */
    private static void giveResult(ViewSprCassir list, ShadowActivity.IntentForResult req, ViewSelectedCassir sel) {
        // Requiring isFinishing proves the screen really closed, as opposed to staying open after
        // refused input.
        assertTrue(sel.isFinishing());
        // receiveResult calls the list's onActivityResult with the edit screen's result code and
        // data, as the system would.
        shadowOf(list).receiveResult(req.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        Host.idle(200);
    }

    private static void assertToast(Activity a, int button, int msg) {
        // Clearing toasts first means Host.toast can only see the toast this click raised.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        assertEquals(a.getString(msg), Host.toast());
        assertFalse(a.isFinishing());
    }

    /**
     * Presses the positive button of the most recently created dialog; 10 ms of idle let the
     * handler's posted work run.
     */
    private static void yes() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
    }

    private static void swipe(View row) {
        touch(row, MotionEvent.ACTION_DOWN, 1);
        touch(row, MotionEvent.ACTION_UP, row.getWidth() / 2);
    }

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Each event is a single pointer at (x, 5) with its down time and event time both set to
        // now; it is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        Host.idle(10);
    }
}
