/*
 * Tests EditPasskeyActivity opened with a Passkey under the passkey extra, and the Passkey/Add
 * link handled by a tools screen's activity helper. Saving trims the key, replaces the edited
 * passkey so only one remains, shows a toast and finishes. The test then waits until App.ac refers
 * to a new object and checks that a later lounge list request returns the members' header. A blank
 * key is refused with a toast, and nothing is stored.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.talreria.contentservice.ContentService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The passkey editor, opened as the passkeys list opens it, and Passkey/Add links.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPasskeyActivityTest {
    private ContentService service;

    @Before
    public void setUp() throws Exception {
        service = Briefcase.start(true);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private static EditPasskeyActivity edit(Passkey passkey) {
        return Briefcase.start(EditPasskeyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditPasskeyActivity.class).putExtra("passkey", passkey));
    }

    /**
     * A fresh Passkey with only its key set, so two calls with the same text give two distinct
     * objects.
     */
    private static Passkey key(String value) {
        Passkey passkey = new Passkey();
        passkey.setKey(value);
        return passkey;
    }

    @Test
    public void aSavedPasskeyReplacesTheEditedOneAndTheReloadedRequestsCarryIt() throws Exception {
        // GUEST is stored first so the save below has to replace it; the passkey handed to the
        // editor is a separate object with the same key.
        PasskeysManager.getInstance().savePasskey(key("GUEST"));
        // Keeps the current reference so the loop below can tell when another object has taken its
        // place.
        ApplicationConfiguration before = App.ac;
        EditPasskeyActivity editor = edit(key("GUEST"));
        EditText field = (EditText) editor.findViewById(R.id.KeyText);
        assertEquals("GUEST", field.getText().toString());
        assertEquals("Enter your Passkey", field.getHint().toString());
        field.setText(" VIP ");
        editor.findViewById(R.id.back).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Passkey VIP saved.", ShadowToast.getTextOfLatestToast());
        // One passkey, not two: the edited GUEST was replaced by VIP.
        assertEquals(1, PasskeysManager.getInstance().getAllPasskeys().size());
        assertTrue(PasskeysManager.getInstance().havePasskey("VIP"));

        // Polls up to 100 rounds of Launcher.settle(100) until the captured reference has been
        // replaced, then asserts that it was.
        for (int i = 0; i < 100 && App.ac == before; i++) Launcher.settle(100);
        assertNotSame("the configuration was not reloaded", before, App.ac);
        final String[] title = new String[1];
        // The result arrives through the callback, so title is a one-element array filled from the
        // first header of the first category, then polled the same way.
        BaseAppHelper.getResourceManager().getCategoryContentList(App.ac, BaseAppHelper.getInstance(editor).getSessionId(false), "lounge", false, null,
                (CategoryContentList list) -> title[0] = list.getCategoryContent().get(0).getHeaders().get(0).getTitle());
        for (int i = 0; i < 100 && !"Members' offer".equals(title[0]); i++) Launcher.settle(100);
        assertEquals("Members' offer", title[0]);
    }

    @Test
    public void anEmptyPasskeyIsRefused() {
        EditPasskeyActivity editor = edit(new Passkey());
        ((EditText) editor.findViewById(R.id.KeyText)).setText("  ");
        editor.findViewById(R.id.back).performClick();
        assertEquals("please enter a passkey.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(PasskeysManager.getInstance().getAllPasskeys().isEmpty());
    }

    @Test
    public void aPasskeyAddLinkTellsAddedForANewKeyAndAlreadyAddedForAKnownOne() {
        TabletToolsFragmentActivity screen = Briefcase.tools("Passkeys");
        assertTrue(screen.getBaseAppActivityHelper().doAction(null, null, "dfmp://Passkey/Add/VIP"));
        assertEquals("Passkey added.", ShadowToast.getTextOfLatestToast());
        assertTrue(PasskeysManager.getInstance().havePasskey("VIP"));
        // Adding the same key a second time shows a different toast and leaves the count at one.
        screen.getBaseAppActivityHelper().doAction(null, null, "dfmp://Passkey/Add/VIP");
        assertEquals("This passkey has already been added.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PasskeysManager.getInstance().getAllPasskeys().size());
    }
}
