/*
 * Exercises the edit screen's view model directly, with no activity, through tables pairing an
 * input with its expected error. An empty expected string means the input is accepted, otherwise
 * the error equals the string resource read from the application.
 */
package com.selreto.buddy.profiles;

import static org.junit.Assert.assertEquals;

import com.selreto.buddy.R;
import com.selreto.buddy.ui.profiles.ProfileEditActivityViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile screen's rules: a name of 3 characters at least, an address that is an IPv4 address or a host name. */
@RunWith(RobolectricTestRunner.class)
public class ProfileValidationTest {
    private static final String LOOPBACK = "127.0.0.1";

    @Test
    public void nameAndAddressRules() {
        ProfileEditActivityViewModel vm = new ProfileEditActivityViewModel();
        String nameError = RuntimeEnvironment.getApplication().getString(R.string.prof_edit_name_error);
        String addressError = RuntimeEnvironment.getApplication().getString(R.string.prof_edit_addr_error);
        // Names shorter than three characters, including the empty one, give the name error; three
        // characters or more pass.
        String[][] names = {{"", nameError}, {"ab", nameError}, {"abc", ""}, {"Office VPN", ""}};
        for (String[] c : names) {
            vm.setName(c[0]);
            // The input is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], vm.getNameError());
        }
        // Accepted: a dotted IPv4 address, and host names of two or more labels with letters,
        // digits and inner hyphens, any case, with an optional trailing dot. Refused: empty, a
        // single label, an octet above 255, a leading hyphen, an underscore, a port suffix and a
        // space.
        String[][] addresses = {
                {LOOPBACK, ""}, {"vpn.example.com", ""}, {"VPN.Example.COM.", ""}, {"a-b.example.org", ""},
                {"", addressError}, {"localhost", addressError}, {"256.1.1.1", addressError}, {"-bad.example.com", addressError},
                {"host_name.example.com", addressError}, {"vpn.example.com:443", addressError}, {"vpn .example.com", addressError}};
        for (String[] c : addresses) {
            vm.setAddress(c[0]);
            assertEquals(c[0], c[1], vm.getAddressError());
        }
    }
}
