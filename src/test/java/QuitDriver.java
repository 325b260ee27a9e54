// Started by ProgramStartTest in a JVM of its own: starts the program, prints the core's pid and chooses
// Project › Quit, which ends this JVM.
public class QuitDriver
{
    public static void main(String[] args) throws Exception
    {
        ProgramUnderTest.start();
        System.out.println("core pid " + CoreLink.coreProcess.pid());
        System.out.flush();
        MainFrame.projectSaved = true;
        ProgramUnderTest.click(MainFrame.instance.quitItem);
        Thread.sleep(30000);
        System.exit(3);
    }
}
