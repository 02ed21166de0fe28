/*
 * Forwards audio control for one camera channel to the shared PPPManager, keyed by the channel id
 * taken from PlayActivity at construction. Listening is toggled through startSpeaking with a true
 * or false flag, talking is started through startTalking, and captured talk buffers go out through
 * sendTalkData.
 */
package object.chinav.client.play;

import android.content.Context;

import vstc2.nativecaller.PPPManager;

public class PlayAudioManager
{
    private String  m_camera_id;

    public PlayAudioManager(PlayActivity playActivity)
    {
        m_camera_id = playActivity.getChannelId();
    }

    public void onCreate(Context context)
    {

    }

    public void onStop()
    {
        stopAudio();
        stopTalk();
    }

    public void close()
    {

    }

    /**
     * 启动音频
     */
    protected void startAudio()
    {
        synchronized (this)
        {
            PPPManager.shareInstance().startSpeaking(m_camera_id, true);
        }
    }

    /**
     * 停止音频
     */
    public void stopAudio()
    {
        synchronized (this)
        {
            PPPManager.shareInstance().startSpeaking(m_camera_id, false);
        }
    }

    public void startTalk()
    {
        PPPManager.shareInstance().startTalking(m_camera_id, true);
    }

    public void stopTalk()
    {

    }

    public void onPPPAudioData(byte[] pcm, int size)
    {

    }

    public void AudioRecordData(byte[] data, int size)
    {
        // Buffers with size zero or less are dropped, so only reads that produced bytes reach
        // sendTalkData.
        if (size > 0)
            PPPManager.shareInstance().sendTalkData(m_camera_id, data, size);
    }
}
