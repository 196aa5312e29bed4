package cn.garbedor.homehub;

import org.junit.After;

/** Test classes that launch the app close it after each test. */
public abstract class AppTest {
    @After public void closeApps() { Driver.closeAll(); }
}
