/*
 * Drives one operator through UserService against a fresh in-memory database. It covers creation,
 * the refusal of the creating admin to unfreeze, freeze and unfreeze, the sign-on results and the
 * password change. It ends with a reset and a lockout after repeated wrong passwords.
 */
package com.obmerex.echannels.dp.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obmerex.echannels.dp.base.DynamicPasswordException;
import com.obmerex.echannels.dp.base.TestDatabase;
import com.obmerex.echannels.dp.server.DynamicCardService;

import org.junit.jupiter.api.Test;

public class UserServiceTest {

    /**
     * Builds a User that carries only the id, as userSignOn's first argument.
     */
    private static User signOn(String userId) {
        User user = new User();
        user.userId = userId;
        return user;
    }

    @Test
    public void operatorLifeCycle() throws Exception {
        // The nanoTime suffix gives each run its own database name, so runs do not share tables.
        TestDatabase.use("operators" + System.nanoTime());
        new DynamicCardService().addUserTable();
        UserService service = new UserService();

        User op = new User();
        op.userId = "op1";
        op.userName = "Operator";
        op.password = "p1";
        op.genUser = "admin1";
        service.addUser(op, "admin1");
        assertThrows(DynamicPasswordException.class, () -> service.addUser(op, "admin1"));
        // A newly added operator cannot sign on until an admin unfreezes it, and admin1, who
        // created it, is refused.
        assertThrows(DynamicPasswordException.class, () -> service.userSignOn(signOn("op1"), "p1"));
        assertThrows(DynamicPasswordException.class, () -> service.unfrozenUser("op1", "admin1"));
        service.unfrozenUser("op1", "admin2");
        service.frozenUser("op1", "admin2");
        assertEquals(2, service.getUserInfo("op1").state);
        service.unfrozenUser("op1", "admin2");

        // Sign-on returns 1 for a correct password set by an admin (on add or reset), 2 for a
        // wrong one, and 0 once the operator has set their own.
        assertEquals(1, service.userSignOn(signOn("op1"), "p1"));
        assertEquals(2, service.userSignOn(signOn("op1"), "wrong"));
        assertThrows(DynamicPasswordException.class, () -> service.changePassword("op1", "wrong", "p2"));
        service.changePassword("op1", "p1", "p2");
        assertEquals(0, service.userSignOn(signOn("op1"), "p2"));

        service.resetUser("op1", "p3", "admin2");
        assertEquals(1, service.userSignOn(signOn("op1"), "p3"));
        // Five further wrong passwords leave the state at 2, the same value frozenUser set above,
        // after which even the right password throws.
        for (int i = 0; i < 5; i++) {
            assertEquals(2, service.userSignOn(signOn("op1"), "wrong"));
        }
        assertEquals(2, service.getUserInfo("op1").state);
        assertThrows(DynamicPasswordException.class, () -> service.userSignOn(signOn("op1"), "p3"));
    }
}
