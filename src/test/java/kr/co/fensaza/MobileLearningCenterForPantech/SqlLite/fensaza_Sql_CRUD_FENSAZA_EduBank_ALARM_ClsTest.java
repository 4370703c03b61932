/*
 * Checks one round trip of the per-user alarm settings store: seven flags are saved, read back,
 * replaced by an update and then cleared.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.SqlLite;

import static org.junit.Assert.assertArrayEquals;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_ClsTest {

    @Test
    public void alarmSettingsAreSavedUpdatedAndDeletedForTheUser() {
        fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls alarm =
                new fensaza_Sql_CRUD_FENSAZA_EduBank_ALARM_Cls(RuntimeEnvironment.getApplication(), "learner");

        alarm.Save_Alarm_Data("Y", "Y", "Y", "N", "N", "Y", "N");
        // The select result has eight strings: the user id given to the constructor, then the
        // seven flags in the order they were passed.
        assertArrayEquals(new String[]{"learner", "Y", "Y", "Y", "N", "N", "Y", "N"}, alarm.Select_Alarm_Data());

        alarm.Update_Alarm_Data("N", "N", "Y", "Y", "N", "N", "Y");
        assertArrayEquals(new String[]{"learner", "N", "N", "Y", "Y", "N", "N", "Y"}, alarm.Select_Alarm_Data());

        alarm.Delete_Access_Data();
        // After the delete, the select still returns eight entries, each an empty string, not null
        // or a shorter array.
        assertArrayEquals(new String[]{"", "", "", "", "", "", "", ""}, alarm.Select_Alarm_Data());
    }
}
