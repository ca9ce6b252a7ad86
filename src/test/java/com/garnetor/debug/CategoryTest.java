/*
 * Checks the debug facade Category. A message goes to System.err as "LEVEL: name - text" only when
 * its priority is within the configured level, while registered listeners also hear calls that the
 * level filters out. Before each test, System.err is swapped for an in-memory buffer. Afterwards
 * the original stream is put back and Category's static state is reset, so no level, logger or
 * listener carries over into the next test. Configuration is a map with a "garnetor.debug.level"
 * entry and an optional "garnetor.debug.logger" entry.
 */
package com.garnetor.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CategoryTest {
    /**
     * The real stderr, kept so restore can put it back; JUnit makes a new instance per test, so
     * out starts empty each time.
     */
    private PrintStream err;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void captureErr() {
        err = System.err;
        System.setErr(new PrintStream(out, true));
    }

    @AfterEach
    void restore() {
        System.setErr(err);
        // Category's state is static, so it is torn down and re-initialized with an empty map and
        // its default level; otherwise one test's level or logger would reach the next.
        Category.destroy();
        Category.initialize(new HashMap());
        Category.setDebugLevel(Category.defaultLevel);
    }

    /**
     * Adds the logger entry only when one is given, so tests can leave the logger unset.
     */
    private static Map props(String level, String logger) {
        Map props = new HashMap();
        props.put("garnetor.debug.level", level);
        if (logger != null) props.put("garnetor.debug.logger", logger);
        return props;
    }

    @Test
    void writesToStderrAtConfiguredLevelAndTellsListeners() {
        Category.initialize(props("3", null));
        final List heard = new ArrayList();
        Category.addLogListener(new LogListener() {
            public void handleLog(int priority, String categoryName, String msg, Throwable t) {
                heard.add(priority + " " + categoryName + " " + msg);
            }
        });
        Category log = Category.getCategory("test.cat");
        log.info("hello");
        log.debug("hidden");
        log.info((Object) null);
        // Carriage returns are stripped so the expected text holds under any platform line
        // separator; the Object-typed null message prints as "null".
        assertEquals("INFO: test.cat - hello\nINFO: test.cat - null\n", out.toString().replace("\r", ""));
        assertFalse(log.isDebugEnabled());
        // Priorities are 3 for info and 4 for debug. The listener heard the debug call that level
        // 3 kept off stderr, but not the Object-typed null call.
        assertEquals(List.of("3 test.cat hello", "4 test.cat hidden"), heard);
    }

    @Test
    void unknownLoggerFallsBackAndBadLevelKeepsPrevious() {
        Category.initialize(props("1", "no.such.Logger"));
        Category.initialize(props("x", null));
        Category log = Category.getCategory("c");
        log.warn("w");
        log.error("e");
        // Neither bad setting throws. Output keeps the stderr format, and the unparsable "x"
        // leaves level 1 from the first call in place, so warn is dropped and only error is
        // printed.
        assertEquals("ERROR: c - e\n", out.toString().replace("\r", ""));
    }

    @Test
    void indentCategoryIndentsBetweenEnterAndLeave() {
        Category.initialize(props("4", null));
        IndentCategory log = new IndentCategory(Category.getCategory("i"));
        log.enter("outer");
        log.debug("inside");
        log.leave();
        log.leave();
        log.debug("after");
        // enter writes "outer {" and indents the lines after it by two spaces. leave writes "}"
        // and drops one level. The second, unmatched leave still writes "}" but does not push
        // "after" out of column.
        assertEquals("DEBUG: i - outer {\nDEBUG: i -   inside\nDEBUG: i - }\nDEBUG: i - }\nDEBUG: i - after\n",
                out.toString().replace("\r", ""));
    }

    @Test
    void log4jLoggerWritesToStderr() {
        Category.initialize(props("2", "log4j"));
        Category log = Category.getCategory("org.sample.Log");
        log.info("quiet");
        log.warn("loud");
        // The log4j logger prints the name shortened, here to "sample.Log"; level 2 admits warn
        // but not info.
        assertTrue(out.toString().contains("WARN: sample.Log - loud"), out.toString());
        assertFalse(out.toString().contains("quiet"));
        // The instance level reads back as WARN for configured level 2 and follows
        // setInstanceDebugLevel.
        assertEquals(Category.WARN, log.getInstanceDebugLevel());
        log.setInstanceDebugLevel(Category.DEBUG);
        assertEquals(Category.DEBUG, log.getInstanceDebugLevel());
    }
}
