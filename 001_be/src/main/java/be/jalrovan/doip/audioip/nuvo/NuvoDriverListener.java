/*
 * Reads JSON responses from the Nuvo socket on its own thread and passes each one to the driver's
 * processResponse. Read timeouts are retried. Other read failures end the thread and, unless
 * PrepareStop caused them, report an error to the driver so it reconnects.
 */
package be.jalrovan.doip.audioip.nuvo;

import be.jalrovan.doip.audioip.AudioDriver;
import be.jalrovan.doip.audioip.AudioDriverListener;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class NuvoDriverListener extends AudioDriverListener implements Runnable {

    NuvoDriver mDriver;
    JsonFactory jf =new JsonFactory();
    JsonParser jp;

    public NuvoDriverListener(NuvoDriver driver, InputStream in) {
        super(driver, in);
    }

    @Override
    protected AudioDriver GetDriver() {
        return mDriver;
    }

    @Override
    protected void SetDriver(AudioDriver driver) {
        mDriver = (NuvoDriver) driver;
    }

    @Override
    public void run() {
        try {
            jp = jf.createParser(mInput);
        } catch (JsonParseException e1) {
            return;
        } catch (IOException e1) {
            return;
        }
        while (mNeedToStop == false) {
            try {

                NuvoResponse resp = ReadNuvoResponse(jp);
                mDriver.processResponse(resp);

            } catch (SocketTimeoutException e) {
                //do nothing, retry
                //jp is still valid
                continue;
            } catch (IOException e) {
                // When PrepareStop closed the parser, the read fails on purpose and no error is
                // reported.
                if (!mNeedToStop) {
                    mDriver.setListenerError();
                }
                return;
            } catch (Exception re) {
                mDriver.setListenerError();
                return;
            }
        }

    }

    /**
     * Parse and unexpected-token errors are swallowed, so a partly read response is still passed
     * on; processResponse ignores one that is none of reply, event, closed or error.
     */
    private NuvoResponse ReadNuvoResponse(JsonParser jp) throws IOException {
        NuvoResponse response = new NuvoResponse();
        try {
            response.readFromJsonParser(jp);
        } catch (JsonParseException e) {
        } catch (UnexpectedTokenException e) {
        }
        return response;
    }

    @Override
    public void PrepareStop() {
        if (jp != null) {
            try {
                // The flag is set before closing, so the read that fails because of the close is
                // not reported as an error.
                mNeedToStop = true;
                jp.close();
            } catch (IOException ignored) {
            }
        }
    }
}
