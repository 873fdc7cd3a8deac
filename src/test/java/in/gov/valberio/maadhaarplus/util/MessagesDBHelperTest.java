/*
 * Exercises MessagesDBHelper directly on Robolectric's application. message builds beans that
 * share sender, subject and type and differ only in uid and text. The tests check lookup by uid,
 * including ALL messages, deletion by id, the row count, and refusal of a message that has no
 * sender.
 */
package in.gov.valberio.maadhaarplus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.gov.valberio.maadhaarplus.beans.MessageBean;

@RunWith(RobolectricTestRunner.class)
public class MessagesDBHelperTest {

    /**
     * No id is set here; deletion uses the ids read back from getDataArrayOnUid.
     */
    private static MessageBean message(String uid, String text) {
        MessageBean bean = new MessageBean();
        bean.setrecipient_uid(uid);
        bean.setmessage(text);
        bean.setsender_name("UIDAI");
        bean.setSubject("Notice");
        bean.setMsgtype("I");
        return bean;
    }

    @Test
    public void storesListsForItsUidAndAllThenDeletes() {
        MessagesDBHelper db = new MessagesDBHelper(RuntimeEnvironment.getApplication());
        db.insertMessage(message("999941057058", "own"));
        db.insertMessage(message("ALL", "broadcast"));
        db.insertMessage(message("111111111111", "other"));

        // Three rows are stored. Own plus ALL gives 2 for this uid. An unrelated uid sees only the
        // ALL message, and no other uid sees the 111111111111 row.
        MessageBean[] forUid = db.getDataArrayOnUid("999941057058");
        assertEquals(2, forUid.length);
        assertEquals(1, db.getDataArrayOnUid("222222222222").length);
        assertEquals("broadcast", db.getDataArrayOnUid("222222222222")[0].getmessage());

        // Result order is not assumed, so the row to delete is picked by its text.
        for (MessageBean bean : forUid) {
            if ("own".equals(bean.getmessage())) {
                db.deleteMessage(bean.getMsgid());
            }
        }
        // A second helper reads the same database, which shows the deletion was written through.
        assertEquals(1, new MessagesDBHelper(RuntimeEnvironment.getApplication())
                .getDataArrayOnUid("999941057058").length);
        // 3 inserted minus 1 deleted leaves 2.
        assertEquals(2, db.getRowCount());
    }

    @Test
    public void reportsAMessageWithoutSenderAsNotStored() {
        MessagesDBHelper db = new MessagesDBHelper(RuntimeEnvironment.getApplication());
        MessageBean unsigned = message("999941057058", "no sender");
        unsigned.setsender_name(null);
        // With a null sender, insertMessage returns false and stores nothing, as the count of 1
        // below confirms.
        assertFalse(db.insertMessage(unsigned));
        assertTrue(db.insertMessage(message("999941057058", "signed")));
        assertEquals(1, db.getRowCount());
    }
}
