package ru.mivebex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The player commands, run as the host runs them. */
class CommandsTest {
    @Test
    void newCommandsRefuseTheConsole() {
        for (String command : new String[] {"shprofile", "shbalance", "shpay Steve 5"}) {
            assertEquals(0, TestHost.HOST.command(null, command));
            TestHost.awaitChat(TestHost.HOST.server.chatReceived, "You do not have permission to use this command.");
            TestHost.HOST.server.chatReceived.clear();
        }
    }

    @Test
    void newCommandsRefuseAWrongArgumentCount() {
        List<String> chat = TestHost.steve().chatReceived;
        TestHost.HOST.command("Steve", "/shprofile now");
        TestHost.awaitChat(chat, "Usage: /shprofile");
        TestHost.HOST.command("Steve", "/shbalance now");
        TestHost.awaitChat(chat, "Usage: /shbalance");
        TestHost.HOST.command("Steve", "/shpay Alex");
        TestHost.awaitChat(chat, "Usage: /shpay <player> <amount>");
    }

    @Test
    void payRefusesAPlayerWhoIsNotOnline() {
        TestHost.HOST.command("Steve", "/shpay Nobody 5");
        TestHost.awaitChat(TestHost.steve().chatReceived, "Игрок Nobody не найден");
    }
}
