/*
 * Starts the game. The constructor builds the canvas, starts a thread that requests a repaint
 * every frameDelay milliseconds, and reads SMS settings from application properties. startApp
 * shows the canvas on first launch and later only resumes it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
    public static GameMIDlet instance;//主引用
    public GameScreen gameCanvas;//游戏画布
    public static short frameDelay = 100;
    public Thread gameThread; //游戏线程
    public static String smsProperty; //短信信息
    public static String smsPort; //短信信息
    public static String qqSmsCode;//qq短信信息

    public static String qqSmsDest;//qq短信信息
    public static Display display;

    public GameMIDlet(){
        gameCanvas = new GameScreen();
        instance = this;	//设置游戏实例
        gameThread = new Thread(this);
        gameThread.start();	//线程设置

        smsProperty = this.getAppProperty("SMS"); //获取短信信息

         smsPort = "106000001";
        qqSmsCode = this.getAppProperty("QQSMSCode2");

        qqSmsDest = this.getAppProperty("QQSMSDest2");
    }

    //app启动入口,先初始化显示对象，再设置控制显示权限,传入场景指针

    public final void startApp()
    {
        // display is static and set only on the first call, so later calls only resume the canvas.
        if(display == null)
        {
            display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
        }
        else
        //需要恢复场景回到前台
            gameCanvas.showNotify();
    }

      //启动QQ界面
    public final void openQqPage() {
        try {
            // The game exits only if the platform request call did not throw.
            platformRequest("http://g.qq.com/g/s?aid=g_index&cid=kjavagame");
            //退出自身

            exitGame();
        } catch (Exception e) {//platformRequest失败
            e.printStackTrace();
        }
    }

    public final void pauseApp()
    {
        //隐藏场景
        gameCanvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional)
    {

    }

    public static final void exitGame()
    {
        instance.notifyDestroyed(); //通知销毁
        // After this, code that reads instance gets null.
        instance = null; //对象赋空值
    }
    public final void run()
    {
        // The loop never ends, and exceptions such as interrupts are swallowed so repainting
        // continues.
        while(true)
            try
            {
                Thread.sleep(frameDelay);
                gameCanvas.repaint();//请求重绘
            }
            catch(Exception e)
            {
            }
    }
}
