import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final  class SmsSender implements Runnable
{
    public static String smsPayloadA = "63 83 111#Z600", smsPortB = "106000002", smsPayloadC = "JG 83 111#Z600", smsPortD = "1060000003"; //短信内容与端口
    public static int sendState = 1; //发送状态
    public String phoneNumber = "13800000000"; //号码
    public static boolean sendReady = false; //准备状态--就绪/发送
    private String smsScheme = "sms://", smsText = "show me the money"; //短信地址前缀与内容
    public static boolean done = true; //服务性工作完成
    private Thread sendThread = null; //工作线程

    public SmsSender(){

    }

    /**
     * done is cleared before the worker starts, so that its run loop is entered. The caller then
     * waits until the worker has set done.
     */
    public final void sendSms(int index)
    //短信模块
    {

        resetSendState();
        done = false;
        try {
            Class.forName("javax.wireless.messaging.Message");
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendThread = new Thread(this);
        sendThread.start();

        try {
            synchronized (GameMIDlet.instance.gameThread) {
                while (!done)
                    GameMIDlet.instance.gameThread.wait();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return;
    }
    /**
     * Every branch sets the same state, 1.
     */
    public final void resetSendState(){
        switch (GameScreen.state) {
            case 0:
            case 5:
            case 6:
            case 10:
            case 11:
            case 12:
                sendState = 1;
                break;
            default:
                sendState = 1;
        }
    }
    /**
     * One send per pass; done is set whatever the send reported, and sendReady keeps the result.
     */
    public final void run() {
        while (!done)
        {
            markSendReady();
            done = true;
            try
            {
                synchronized (GameMIDlet.instance.gameThread) {
                    GameMIDlet.instance.gameThread.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the purchase message through WMA's MessageConnection. sendReady, and the result, are
     * true only when the send went through; a handset or emulator without an "sms" connection
     * declines.
     */
    public final boolean markSendReady(){
        sendReady = false;
        try {
            MessageConnection conn = (MessageConnection) Connector.open(smsScheme + (sendState == 1 ? smsPortB : smsPortD));
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(sendState == 1 ? smsPayloadA : smsPayloadC);
            conn.send(message);
            conn.close();
            sendReady = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sendReady;
    }
}
