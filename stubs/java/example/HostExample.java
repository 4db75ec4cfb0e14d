/*
 * The host's part, in its plainest form: what the storage server does to start this code. It
 * loads the stand-in of the server's callbacks (stubs/native), creates a CloudHandler and calls it.
 *
 * Arguments: cloudType url id password container
 */
package example;

import com.syrerio.dsm.cloud.api.CloudHandler;
import com.syrerio.dsm.cloud.demote.SPContainerHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HostExample {

    private static void print(String call, Object result) {
        System.out.println(call + ": " + result);
    }

    public static void main(String[] args) {
        System.loadLibrary("dsmhost");
        String type = args[0], url = args[1], id = args[2], password = args[3], container = args[4];
        CloudHandler handler = new CloudHandler();

        print("verifyCredentials", handler.verifyCredentials(type, url, id, password, container.split("/")[0], 1).getReturnCodeValue());
        print("connect", handler.connect(type, url, id, password));
        print("createContainer", handler.createContainer(container, true));
        for (int i = 1; i <= 3; i++) {
            ByteBuffer header = ByteBuffer.wrap(("header" + i + ":").getBytes(StandardCharsets.UTF_8));
            ByteBuffer data = ByteBuffer.wrap(("data of object " + i).getBytes(StandardCharsets.UTF_8));
            print("writeObject object" + i, handler.writeObject(container, "object" + i, header, data, 0, 0));
        }
        ByteBuffer read = ByteBuffer.allocate(14);
        print("readObject object1 [8, 22)", handler.readObject(container, "object1", read, 8, 14, null));
        print("bytes read", "'" + StandardCharsets.UTF_8.decode(read) + "'");
        print("sortedListOfObjects", Arrays.toString(handler.sortedListOfObjects(container, null)));
        print("auditObject object3", handler.auditObject(container, "object3", null, null).getReturnCodeInt());
        print("deleteObject object2", handler.deleteObject(container, "object2", null, 0));
        print("getCloudStats", Arrays.toString(handler.getCloudStats()));
        print("close", handler.close());

        SPContainerHandler.signal();
        SPContainerHandler.shutdown();
        System.exit(0);
    }
}
