/*
 * Selects a source by walking its browse tree over five replies. The base path is browsed first.
 * The reply's category child is opened, then a fixed child, then a random child, and after that
 * shuffle is switched on and repeat is set to all. Subclasses supply the path, the category title
 * and the fixed index, and mResponseCount picks the step for each reply. InvalidateAction makes
 * every later reply produce nothing.
 */
package be.jalrovan.doip.audioip.nuvo.nuvoactions;

import be.jalrovan.doip.audioip.nuvo.NuvoDriver;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoUpdateValueParams;
import be.jalrovan.doip.audioip.nuvo.apicontent.NuvoValue;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoRequest;
import be.jalrovan.doip.audioip.nuvo.apiprotocol.NuvoResponse;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoItemException;
import be.jalrovan.doip.audioip.nuvo.exceptions.NoSuchChildException;

import java.util.Random;

public abstract class SetSourceAction extends NuvoAction {
    protected int mLevel1 = 0;
    protected String mBaseLevelCategory;
    protected String mUrl;
    /**
     * Counts the replies handled so far. It rises even when a step throws one of the caught
     * exceptions, so a failed step is not retried and its reply yields null.
     */
    protected int mResponseCount = 0;


    @Override
    protected NuvoRequest GetFirstRequest() {
        return new NuvoRequest(mUrl, "browse");
    }

    @Override
    protected NuvoRequest ProcessResponseMessage(final NuvoResponse response, NuvoDriver driver) {
        // Once invalidated, the action ignores further replies without advancing the count.
        if (mInvalidated) return null;

        NuvoRequest request = null;
        try {
            switch (mResponseCount) {
                case 0:
                    request = ProcessLevel0(response, driver);
                    break;
                case 1:
                    request = ProcessLevel1(response, driver);
                    break;
                case 2:
                    request = ProcessLevel2(response, driver);
                    break;
                case 3:
                    request = ProcessLevel3(response, driver);
                    break;
                case 4:
                    request = ProcessLevel4(response, driver);
                    break;

                // From the sixth reply on, no request is produced.
                default:
                    break;
            }
        } catch (NoSuchChildException ex) {
        } catch (NoItemException ex) {
        }
        mResponseCount++;
        // Checked a second time so that invalidation during the step also discards the request
        // that step built.
        if (mInvalidated) return null;
        return request;
    }

    protected NuvoRequest ProcessLevel4(NuvoResponse response, NuvoDriver driver) throws NoSuchChildException, NoItemException {
        NuvoUpdateValueParams params = new NuvoUpdateValueParams(new NuvoValue("all"));
        return new NuvoRequest("/stable/av/repeatMode", params);
    }

    protected NuvoRequest ProcessLevel3(NuvoResponse response, NuvoDriver driver) throws NoSuchChildException, NoItemException {
        NuvoUpdateValueParams params = new NuvoUpdateValueParams(new NuvoValue(true));
        return new NuvoRequest("/stable/av/shuffle", params);
    }

    protected NuvoRequest ProcessLevel2(NuvoResponse response, NuvoDriver driver) throws NoSuchChildException, NoItemException {
        int level2;
        Random r = new Random();
        // The index runs from 0 to count minus 1; with three children it is 0, 1 or 2. With no
        // children, nextInt throws IllegalArgumentException, which these catches don't handle, so
        // ProcessResponse logs it and returns null.
        level2 = r.nextInt(response.GetChildrenCount());
        return new NuvoRequest(level2, response);
    }

    protected NuvoRequest ProcessLevel1(NuvoResponse response, NuvoDriver driver) throws NoSuchChildException, NoItemException {
        return new NuvoRequest(mLevel1, response, true);
    }

    protected NuvoRequest ProcessLevel0(NuvoResponse response, NuvoDriver driver) throws NoSuchChildException, NoItemException {
        int index = 0;
        try {
            index = response.GetChildIndexByTitle(mBaseLevelCategory);
        } catch (NoSuchChildException ex) {
        } // fall back to index 0 then
        return new NuvoRequest(index, response);
    }

    public void InvalidateAction() {
        mInvalidated = true;
    }

    private boolean mInvalidated = false;

}
