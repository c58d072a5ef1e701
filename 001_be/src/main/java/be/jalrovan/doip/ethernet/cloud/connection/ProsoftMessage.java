/*
 * Splits a raw body on "\n", decoding the bytes with the platform default charset. The first line,
 * split on ';', gives the headers, and the remaining lines are kept as parameters. An empty body
 * gives one empty header and no parameters.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

class ProsoftMessage {

    private String[] headers;
    private String[] parameters;

    ProsoftMessage(byte[] body) {
        String messageBody = new String(body);

        String[] messageLines = messageBody.split("\n");
        headers = messageLines[0].split(";");
        parameters = new String[messageLines.length - 1];

        System.arraycopy(messageLines, 1, parameters, 0, parameters.length);
    }

    public String[] getHeaders() {
        return headers;
    }

    public String[] getParameters() {
        return parameters;
    }
}
