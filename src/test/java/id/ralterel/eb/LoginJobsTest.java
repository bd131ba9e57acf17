package id.ralterel.eb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import id.ralterel.eb.preferences.LoginPreferences;

public class LoginJobsTest extends JobTest {
    @Test
    public void logInWithUsernameAndPassword() {
        login();
        assertEquals("andi", new LoginPreferences(activity).getString("username"));
    }
}
