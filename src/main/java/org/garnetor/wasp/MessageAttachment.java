package org.garnetor.wasp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data sent as a MIME attachment of a SOAP message, with its content type.
 */
public class MessageAttachment {

    private byte[] data;

    private String contentType;

    public MessageAttachment() {
    }

    /**
     * Reads the stream to its end and keeps its bytes.
     */
    public void setData(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        data = out.toByteArray();
    }

    /**
     * The data, or null when none is set.
     */
    public InputStream getData() {
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
