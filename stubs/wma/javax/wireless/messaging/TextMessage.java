/*
 * Stand-in for the WMA (JSR-120) API, which no package registry serves: only the members the
 * browser calls, so that it compiles and its SMS runs in MicroEmulator. Not packed into the MIDlet
 * jar; built into target/app-wma.jar, which run.sh puts on MicroEmulator's class path.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
