package com.valrevo.apppromoter;

import com.valrevo.apppromoter.Activities.SupportActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SupportTest extends AppTestBase {

    @Test
    public void messageIsSentAndOkCloses() {
        register("ana@mail.example", "secret");
        SupportActivity support = launch(SupportActivity.class);
        assertEquals("ana@mail.example", text(support, R.id.etsendEmail));
        // Upper case, a hyphen and a two-level domain are accepted and sent as typed, not
        // lower-cased.
        type(support, R.id.etsendEmail, "Ana.B@Mail-2.eu.example");
        type(support, R.id.etsendMsg, "Bonjour");
        press(support, R.string.envoyer);
        waitForDialog(support, R.string.message_envoye);
        assertEquals(Collections.singletonList("Ana.B@Mail-2.eu.example\nBonjour"), backend.messages);
        dialog().findViewById(R.id.confirm_button).performClick();
        // Confirming the sent dialog finishes the activity.
        assertTrue(support.isFinishing());
    }

    @Test
    public void emptyOrMalformedFieldsAreRefused() {
        SupportActivity support = launch(SupportActivity.class);
        // Cases and answers pair by index; the third email has no '@'.
        String[][] cases = {{"", "Bonjour"}, {"ana@mail.example", ""}, {"ana.mail.example", "Bonjour"}};
        int[] answers = {R.string.identifiant_vide, R.string.message_vide, R.string.email_invalid};
        for (int i = 0; i < cases.length; i++) {
            ShadowDialog.reset();
            type(support, R.id.etsendEmail, cases[i][0]);
            type(support, R.id.etsendMsg, cases[i][1]);
            press(support, R.string.envoyer);
            waitForDialog(support, answers[i]);
        }
        // No refused case reached the backend.
        assertTrue(backend.messages.isEmpty());
    }
}
