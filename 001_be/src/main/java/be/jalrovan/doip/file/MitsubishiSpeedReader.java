/*
 * Reads mitsubishi.ini through FileReader and stores the low, medium and high speed strings as
 * static fields of MitsubishiDriver.
 */
package be.jalrovan.doip.file;

import be.jalrovan.doip.airco.MitsubishiDriver;

import java.util.StringTokenizer;

public class MitsubishiSpeedReader extends FileReader {
    private final static String MITSUBISHI_SPEED_INI = "mitsubishi.ini";

    public MitsubishiSpeedReader(){
        super(MITSUBISHI_SPEED_INI);
    }

    @Override
    protected void parseFileLine(StringTokenizer lineTokenizer) {
        String start = lineTokenizer.nextToken(); //Token 's'
        if(start.charAt(0) != 's')
            return;
        // A non-numeric type throws NumberFormatException, ending the whole file read.
        int type = Integer.parseInt(lineTokenizer.nextToken());
        String speed = lineTokenizer.nextToken();
        // The numeric type is compared with character codes: 97 ('a') sets SPEEDLOW, 98 SPEEDMED,
        // 99 SPEEDHIGH, so "s;98;x" stores "x" as the medium speed; other numbers are ignored.
        switch (type) {
            case 'a':
                MitsubishiDriver.SPEEDLOW = speed;
                break;
            case 'b':
                MitsubishiDriver.SPEEDMED = speed;
                break;
            case 'c':
                MitsubishiDriver.SPEEDHIGH = speed;
                break;
        }
    }
}
