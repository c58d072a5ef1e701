/*
 * Runs one network connection to a Nuvo player and turns the program's audio zone commands into
 * JSON requests sent on it. The run thread finds the player's address through UPnP discovery and
 * opens the socket. It starts a NuvoDriverListener that feeds parsed responses back into
 * processResponse, then sends queued requests or a keep-alive when the queue stays empty for the
 * polling time. Each action's request is stored in activeRequests under a "req-N" id, so a reply
 * can find its action and let it issue follow-up requests. inputQueue is the lock shared by both
 * threads; it guards the queue, request ids and channel resets.
 */
package be.jalrovan.doip.audioip.nuvo;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.audioip.AudioDriver;
import be.jalrovan.doip.audioip.AudioInterfaceIP;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoKeepAliveParams;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;
import be.jalrovan.doip.audioip.nuvo.exceptions.ConfirmPlayerException;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.NuvoAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.NuvoBasicAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.NuvoGetStatusAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.NuvoKeepAliveAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.SetMuteAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.SetSourceAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.SetSourceBluetoothAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.SetSourceDeezerAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.SetSourceLibraryAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.SetSourceLineInAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.SetSourceTuneInAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.SetVolumeUpDownAction;
import be.jalrovan.doip.audioip.nuvo.nuvoactions.StopPauseAction;
import be.jalrovan.doip.audioip.upnp.Discovery;
import be.jalrovan.doip.audioip.upnp.interfaces.IUPnPDiscoverable;
import be.jalrovan.doip.constants.Actions;
import be.jalrovan.doip.constants.Errors;
import be.jalrovan.doip.devices.audio.ExtendedAudioSource;
import be.jalrovan.doip.devices.audio.ExtendedAudioZone;
import be.jalrovan.doip.queue.TDSOutputMessage;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public class NuvoDriver extends AudioDriver implements Runnable, IUPnPDiscoverable {

    /**
     * Created on each connection over the socket output stream; shutDown uses it to send the close
     * request.
     */
    private JsonGenerator jsonGenerator;

    private String uuid;
    private Socket socket;
    /**
     * Maps a request id string to the NuvoAction waiting for its reply; entries are removed when
     * the reply arrives.
     */
    private Hashtable activeRequests;
    private int requestIDCounter;
    /**
     * Main channel of this connection: null means a status request must be sent, and "" means one
     * was sent and no channel has been assigned yet.
     */
    private String channel;
    private String groupChannel;
    /**
     * Set by updateIpAddress and cleared by confirmPlayer, so it records whether discovery saw the
     * player since the last keep-alive.
     */
    private boolean playerConfirmed;
    private int confirmCounter;
    private int maxConfirmTry;

    /**
     * Set from the listener thread when reading fails, so the inner send loop ends and the
     * connection is rebuilt.
     */
    private boolean mListererStopped = false;

    public NuvoDriver(String uuid, int portNr, AudioInterfaceIP inf) {
        super(null, portNr, inf);
        this.uuid = uuid;
        // In milliseconds; this is how long pop waits before a keep-alive is sent.
        this.mPollingWaitTime = 5 * 60 * 1000; //5minuten
        if (TDSMain.cu.DEBUG) {
            this.mPollingWaitTime = 60 * 1000; //1minuten
            maxConfirmTry = 3;
        }
        activeRequests = new Hashtable();
        playerConfirmed = false;
        confirmCounter = 0;
        maxConfirmTry = 5;
    }

    @Override
    protected void interruptDriver() {

        // Wakes a thread blocked in pop so it can check needToStop.
        synchronized (this.inputQueue) {
            this.inputQueue.notifyAll();
        }


    }

    @Override
    public void start() {
        super.start();
        // Sleep interval for the repeating volume steps that AUDIOVOL_UPSTART and
        // AUDIOVOL_DOWNSTART queue.
        this.mVolumeDriver.SetSleepInterval(1000);
    }

    @Override
    public void run() {
        boolean error = false;

        getZone().setMediaState("noMedia");
        // Each pass finds the player, connects, serves requests until the connection fails, then
        // shuts down; after a failure it waits 3 s before the next try.
        while (!needToStop) {
            try {

                searchPlayerInitial();
                if (needToStop) {
                    return;
                }
                error = false;
                // Replies to requests from an earlier connection can no longer arrive, so their
                // actions are dropped.
                activeRequests.clear();
                channel = null;

                socket = new Socket(ipAddress, mPortNr);
                // The listener's blocking reads time out after 30 s; it treats that as a retry,
                // not an error.
                socket.setSoTimeout(30000);

                if (!socket.isConnected())
                    getInterface().setError((byte) (0x6F));

                OutputStream out = socket.getOutputStream();

                mListererStopped = false;

                mListener = new NuvoDriverListener(this, socket.getInputStream());
                mListener.Start();

                JsonFactory jf = new JsonFactory();
                jsonGenerator = jf.createGenerator(out);
                // Closing the generator then leaves the socket stream open; the socket is closed
                // on its own in shutDown.
                jsonGenerator = jsonGenerator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

                while (socket.isConnected() && !needToStop) {
                    getInterface().setError(Errors.ERROR_NO);

                    if (channel == null) {
                        // Setting channel to "" afterwards keeps the status request from being
                        // repeated on every pass; processClosed sets it back to null to request a
                        // new channel.
                        sendAvRequest();
                        channel = "";
                    }

                    NuvoRequest request = pop();


                    // setListenerError interrupts the wait in pop, so a listener failure ends this
                    // loop at once instead of after the polling time.
                    if (needToStop || mListererStopped)
                        break;

                    if (request != null)
                        request.SendToGenerator(jsonGenerator);
                    else if (channel != null) {
                        send(new NuvoKeepAliveAction(channel));
                        confirmPlayer();
                    }
                }
            }
            catch (UnknownHostException e) {
                // The address cannot be resolved, so the thread ends and no further connection is
                // attempted.
                return;
            }
            catch (IOException e) {
                error = true;
            }
            catch (ConfirmPlayerException e) {
                TDSMain.cu.log.error("Failed to find nuvo player for: " + getZone().getName());
                error = true;
            }
            finally {
                // shutDown runs on every exit from the try block, and any failure it reports also
                // triggers the 3 s pause.
                error |= shutDown();
            }

            if (error && !needToStop) {
                sleep(3000);
            }
        }
    }

    /**
     * Clears the address and loops until updateIpAddress sets it: it polls for up to 5 s (10 × 500
     * ms), then starts a new discovery search and polls again.
     */
    private void searchPlayerInitial() {
        ipAddress = null;
        while (ipAddress == null && !needToStop) {
            Discovery d = TDSMain.cu.GetUPnPDiscovery();
            for (int teller = 0; teller < 10; teller++) {
                if (ipAddress != null)
                    break;
                if (needToStop)
                    break;
                sleep(500);
            }
            if (!needToStop)
                d.searchUPnpDiscoverable(this);
        }
    }

    /**
     * Called after each keep-alive. It counts keep-alives after which discovery has not reported
     * the player; with maxConfirmTry 5 the counter reaches 6, and the next unconfirmed check
     * throws, which makes run reconnect. A confirmed check resets the count, and each call starts
     * a new discovery search whose answer sets playerConfirmed again.
     */
    private void confirmPlayer() throws ConfirmPlayerException {
        if (!playerConfirmed) {
            if (confirmCounter > maxConfirmTry) {
                throw new ConfirmPlayerException();
            }
            confirmCounter++;
        } else {
            confirmCounter = 0;
        }

        playerConfirmed = false;
        TDSMain.cu.GetUPnPDiscovery().searchUPnpDiscoverable(this);
    }

    protected void setListenerError() {
        mListererStopped = true;
        mDriverThread.interrupt();
    }


    private boolean shutDown() {
        boolean error = false;

        // Unregisters the driver that setChannel registered with the group manager.
        NuvoGroupManager.getInstance().removeDriver(this);


        if (jsonGenerator != null) {
            try {
                if (!jsonGenerator.isClosed()) {
                    // Sends a close for the current channel, and waits 1 s before closing the
                    // generator.
                    NuvoRequest close = new NuvoRequest("close", new NuvoKeepAliveParams(channel));
                    close.SendToGenerator(jsonGenerator);
                    sleep(1000);
                    jsonGenerator.close();
                }
            } catch (IOException e) {
                error = true;
            }
        }
        if (mListener != null) {
            try {
                mListener.PrepareStop();
            } catch (Exception e) {
                TDSMain.cu.log.debug("Exception while stopping nuvo listener");
                error = true;
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                TDSMain.cu.log.debug("IOException while closing nuvo socket");
                error = true;
            }
        }

        return error;
    }

    private void sendAvRequest() {
        NuvoGetStatusAction act = new NuvoGetStatusAction();
        send(act);
    }

    /**
     * Waits up to the polling time for a request in the queue and returns it
     *
     * @return nuvo request, or null when none arrived in time
     */
    private NuvoRequest pop() {
        // Holding the queue lock while waiting means wait releases it, so send can add a request
        // and notify this thread.
        synchronized (this.inputQueue) {
            if (this.inputQueue.size() > 0) {
                return (NuvoRequest) this.inputQueue.remove(0);
            }
            try {
                // Returns early on notify, on interrupt, or when the polling time runs out; the
                // caller sends a keep-alive when null comes back.
                this.inputQueue.wait(mPollingWaitTime);
            } catch (InterruptedException e1) {
            }
            if (this.inputQueue.size() > 0) {
                return (NuvoRequest) this.inputQueue.remove(0);
            }
            return null;
        }
    }

    @Override
    public void send(TDSOutputMessage message) {
        // Only command 0x0e carries audio actions; the action code is byte 2 of the message data.
        if (message.mCommand != 0x0e) return;
        switch (message.mMessageData[2]) {
            case Actions.AUDIOVOL_SET:
                send(new SetVolumeUpDownAction(message.mInfo, getZone().GetMute()));
                break;
            case Actions.AUDIOVOL_UP:
                send(new SetVolumeUpDownAction(true, getZone().GetMute()));
                break;
            case Actions.AUDIOVOL_DOWN:
                send(new SetVolumeUpDownAction(false, getZone().GetMute()));
                break;
            case Actions.AUDIOVOL_UPSTART:
                // The start actions send an immediate step of 5 and hand the message to the volume
                // driver, which repeats it until the matching stop action removes it.
                send(new SetVolumeUpDownAction(true, 5, getZone().GetMute()));
                mVolumeDriver.addVolToQ(message);
                break;
            case Actions.AUDIOVOL_DOWNSTART:
                send(new SetVolumeUpDownAction(false, 5, getZone().GetMute()));
                mVolumeDriver.addVolToQ(message);
                break;
            case Actions.AUDIOVOL_UPSTOP:
            case Actions.AUDIOVOL_DOWNSTOP:
                mVolumeDriver.removeVolFormQ(message);
                break;
            case Actions.AUDIOMUTE:
                send(new SetMuteAction());
                break;
            case Actions.AUDIOOFF: {
                // A zone in a group is only taken out of the group; playback is not stopped.
                if (getZone().isPartOfGroup()) {
                    NuvoGroupManager.getInstance().removeZoneFromGroup(getZone());
                    break;
                } else {
                    send(new StopPauseAction());
                }
                break;
            }
            case 38: //source dab+
            case 39: //source deezer
            case 40: //source library
            case 41:  //source line in
            case 42:  //source bluetooth
                playSource(message.mMessageData[2]);
                break;
            case Actions.AUDIOKEY0:
                // Key 0 selects preset 10, so the keys 1 to 9 and 0 cover presets 1 to 10.
                selectPreset(10);
                break;
            case Actions.AUDIOKEY1:
                selectPreset(1);
                break;
            case Actions.AUDIOKEY2:
                selectPreset(2);
                break;
            case Actions.AUDIOKEY3:
                selectPreset(3);
                break;
            case Actions.AUDIOKEY4:
                selectPreset(4);
                break;
            case Actions.AUDIOKEY5:
                selectPreset(5);
                break;
            case Actions.AUDIOKEY6:
                selectPreset(6);
                break;
            case Actions.AUDIOKEY7:
                selectPreset(7);
                break;
            case Actions.AUDIOKEY8:
                selectPreset(8);
                break;
            case Actions.AUDIOKEY9:
                selectPreset(9);
                break;
            case Actions.AUDIONEXT:
            case Actions.AUDIOPREV:
                sendNextPreviousActions(message.mMessageData[2]);
                break;
            default:
                break;
        }
    }

    /**
     * In state 38 next and previous move through the presets of that source: preset 1 is used if
     * the source or its preset lookup throws, and the chosen preset is stored back on the zone. In
     * any other state, the player's own next and previous commands are sent.
     */
    private void sendNextPreviousActions(byte action) {
        if (getZone().getState() == 38) {   //DAB+
            int preset = 1;
            try {
                if (action == Actions.AUDIONEXT)
                    preset = ((ExtendedAudioSource) getZone().GetSourceForState((byte) 38)).GetNextPreset();
                else if (action == Actions.AUDIOPREV)
                    preset = ((ExtendedAudioSource) getZone().GetSourceForState((byte) 38)).GetPreviousPreset();
            } catch (Exception e) { }
            send(new SetSourceTuneInAction(preset));
            getZone().SetPresetForState(preset, (byte) 38);
        } else {
            switch (action) {
                case Actions.AUDIONEXT:
                    send(new NuvoBasicAction("/stable/av/next"));
                    break;
                case Actions.AUDIOPREV:
                    send(new NuvoBasicAction("/stable/av/previous"));
                    break;
            }
        }
    }

    private void playSource(byte act) {
        // Choosing the source that is already last and has media resumes playback instead of
        // setting the source again.
        if (getZone().getLastSource() == act && !getZone().GetMediaState().equals("noMedia")) {
            send(new NuvoBasicAction("/stable/av/play"));
        } else {
            // Marks pending source-changing actions as invalid before a new source is requested.
            invalidateSourceActions();
            switch (act) {
                case 42: //source bluetooth
                        send(new SetSourceBluetoothAction(getZone().GetRealZoneName()));
                        // Bluetooth and line-in return here, so only sources 38 to 40 reset the
                        // stored preset to 1.
                        return;
                case 41:  //source line in
                        send(new SetSourceLineInAction(getZone().GetRealZoneName()));
                        return;
                case 40: //source library
                        send(new SetSourceLibraryAction());
                        break;
                case 39: //source deezer
                        send(new SetSourceDeezerAction());
                        break;
                case 38: //source dab+
                        send(new SetSourceTuneInAction());
                        break;

            }
            getZone().SetPresetForState(1, act);
        }
    }

    private void invalidateSourceActions() {
        Enumeration e = activeRequests.elements();
        while (e.hasMoreElements()) {
            NuvoAction na = (NuvoAction) e.nextElement();
            if (na instanceof SetSourceAction) {
                ((SetSourceAction) na).InvalidateAction();
            }
        }
    }


    /**
     * Presets exist only for sources 38, 39 and 40; in any other zone state the key does nothing.
     */
    private void selectPreset(int preset) {
        NuvoAction act;
        byte state = getZone().getState();
        switch (state) {
            case 38: //DAB+/tunin
                act = new SetSourceTuneInAction(preset);
                break;
            case 39: //Deezer
                act = new SetSourceDeezerAction(preset);
                break;
            case 40:  //lib
                act = new SetSourceLibraryAction(preset);
                break;
            default:
                return;
        }
        send(act);
        getZone().SetPresetForState(preset, state);
    }

    /**
     * Puts the initial request of the action in the output queue
     *
     * @param action that must be send
     */
    protected void send(NuvoAction action) {
        if (action == null)
            return;
        NuvoRequest request = action.GetInitialRequest();
        send(request, action);
    }

    /**
     * Assigning the id, recording the action and queueing the request happen under one lock, so
     * the reply can always find its action. Follow-up requests from processReply also pass through
     * here and get a new id.
     */
    private void send(NuvoRequest request, NuvoAction action) {
        synchronized (this.inputQueue) {
            int id = getRequestID();
            request.SetId("req-" + id);
            activeRequests.put("req-" + id, action);
            this.inputQueue.add(request);
            this.inputQueue.notify();
        }
    }

    /**
     * Advances the counter, wrapping from 1000 to 1, and skips ids still in activeRequests; the
     * search stops if it comes back to the starting value. Example: counter 1000 with "req-1"
     * pending yields 2.
     */
    private int getRequestID() {
        int buID = requestIDCounter;
        do {
            requestIDCounter++;
            if (requestIDCounter > 1000)
                requestIDCounter = 1;
        }
        while (activeRequests.containsKey("req-" + requestIDCounter) && requestIDCounter != buID);
        return requestIDCounter;
    }

    void processResponse(NuvoResponse response) {
        if (response == null)
            return;
        if (response.IsReply())
            processReply(response);
        else if (response.IsEvent())
            processEvent(response);
        else if (response.IsClosed())
            processClosed(response);
        else if (response.IsError())
            processError(response);
    }

    private void processError(NuvoResponse response) {
        TDSMain.cu.log.warn("Received nuvo error message: " + response.GetError());
        // An error message is handled like a close of the channel it names.
        processClosed(response);
    }

    private void processClosed(NuvoResponse response) {
        if (response.GetChannel() != null && response.GetChannel().equals(channel)) {
            synchronized (this.inputQueue) {
                channel = null;
                // Resetting channel to null and waking pop makes the run loop send a new status
                // request.
                this.inputQueue.notify();
            }
        } else if (response.GetChannel() != null && response.GetChannel().equals(groupChannel)) {
            groupChannel = null;
            NuvoGroupManager.getInstance().processClosed();
        }
    }

    private void processEvent(NuvoResponse response) {
        // Events on the main channel update this driver's zone, and events on the group channel go
        // to the group manager.
        if (response.ChannelEquals(channel)) {
            ExtendedAudioZone az = getZone();
            response.UpdateEventToAudioZone(az);
        } else if (response.ChannelEquals(groupChannel)) {
            NuvoGroupManager.getInstance().processEvent(response);
        }

    }

    private void processReply(NuvoResponse response) {
        // The action is removed before it handles the reply, so a reply id is processed only once.
        NuvoAction action = getAction(response.getId());
        if (action == null)
            return;

        NuvoRequest request = action.ProcessResponse(response, this);
        if (request != null) {
            send(request, action);
        } else {
            // Once the action has no further request, a keep-alive action is sent for each channel
            // it used, other than the main and group channels.
            closeChannels(action);
        }
    }

    private void closeChannels(NuvoAction action) {

        for (Object actionChannel : action.GetChannels()) {
            try {
                String channelName = actionChannel.toString();
                if (!channelName.equals(this.channel) && !channelName.equals(this.groupChannel))
                    send(new NuvoKeepAliveAction(channelName, true));
            } catch (Exception ignored) {
            }
        }
    }

    private NuvoAction getAction(String id) {

        synchronized (this.inputQueue) {
            try {
                return (NuvoAction) activeRequests.remove(id);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public void setChannel(String channel) {
        this.channel = channel;
        // Once a channel is assigned, the driver is registered with the group manager until
        // shutDown removes it.
        NuvoGroupManager.getInstance().addDriver(this);
    }

    public void setGroupChannel(String channel) {
        this.groupChannel = channel;
    }

    public NuvoAudioZone getZone() {
        try {
            // The zone stored at key 0 of the interface; null when the lookup or cast throws.
            return (NuvoAudioZone) getInterface().mAudiozones.get((byte) 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Discovery callback. Any report confirms the player for confirmPlayer. A new address closes
     * the socket, and the listener failure that follows makes run reconnect.
     */
    @Override
    public void updateIpAddress(String ipAddress) {
        playerConfirmed = true;
        if (this.ipAddress == null || !this.ipAddress.equals(ipAddress)) {
            TDSMain.cu.log.info("Nuvo Driver " + getZone().getName() + ", updating IP addres FROM " + this.ipAddress + " TO " + ipAddress);
            this.ipAddress = ipAddress;
            tryCloseSocket();
        }
    }

    private void tryCloseSocket() {
        try {
            if (socket == null)
                return;
            socket.close();
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void prepareForByeBye() {
        TDSMain.cu.log.info("Nuvo Driver " + getZone().getName() + " ByeBye");
        tryCloseSocket();
    }
}
