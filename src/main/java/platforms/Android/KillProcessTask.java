/*
 * Runnable that shuts the StringTable down and then ends the app by killing its own process id.
 */
package platforms.Android;

import platforms.common.StringTable;

final class KillProcessTask implements java.lang.Runnable {

    private SolonGame game;

    KillProcessTask(SolonGame game) {
        this.game = game;
    }

    @Override
    public final void run() {
        StringTable.shutdown();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
