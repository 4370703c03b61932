/*
 * Exercises the stored login. Credentials must be unreadable in the raw table yet come back in
 * plain text through the select call, and the auto-login flag is written for the user named in the
 * shared login id. Both tests use the instance from the singleton accessor for the test
 * application.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.SqlLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.Cursor;

import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_ClsTest {
    private Context context;
    private fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls login;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        login = fensaza_Sql_CRUD_FENSAZA_EduBank_LOGIN_Cls.getInstance(context);
    }

    @Test
    public void loginIsStoredEncryptedAndReadBackPlain() {
        login.Save_Login_Data("learner", "learn1234", 0);

        // Opens the database directly rather than through the login class, so the assertions see
        // the column values as they are stored.
        try (Cursor c = new fensaza_Sql_FENSAZA_EduBank_DB_Cls(context).getReadableDatabase()
                .rawQuery("SELECT id, pwd FROM EduBank_LOGIN", null)) {
            c.moveToFirst();
            assertNotEquals("learner", c.getString(0));
            assertNotEquals("learn1234", c.getString(1));
        }
        String[] data = login.Select_Login_Data();
        assertEquals("learner", data[0]);
        assertEquals("learn1234", data[1]);
    }

    @Test
    public void autoLoginChoiceIsSavedForTheLoggedInUser() {
        login.Save_Login_Data("learner", "learn1234", 0);
        // The shared login id is set to the saved id before the update, so the auto-login choice
        // applies to the user just saved.
        BaseCommon.LoginID = "learner";

        login.Update_Auto_Login_Data(1);

        // The choice is passed in as an int but read back as the string "1".
        assertEquals("1", login.Select_Auto_Login_Data());
    }
}
