package object.chinav.client.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;

public class Multipart {

	/**
	 * Public and mutable. Changing it after parts are written leaves earlier delimiters out of
	 * step with the header.
	 */
	public String boundry = "--5017d5f06ada3";

	public ByteArrayOutputStream output;

	/**
	 * size is only the initial capacity; the buffer grows as needed.
	 */
	public Multipart(int size) {
		output = new ByteArrayOutputStream(size);
	}

	public String getContentType() {
		return "multipart/form-data;boundary=" + boundry;
	}

	public ByteArrayEntity toByteEntiry() {
		return new ByteArrayEntity(output.toByteArray());
	}

	/**
	 * Field order follows the map's iteration order. Keys and values are encoded with the platform
	 * default charset and are not escaped.
	 */
	public void write(Map<String, String> data) throws IOException {
		for (Map.Entry<String, String> entry : data.entrySet()) {
			String part = "--";
			part += boundry;
			part += "\r\n";
			part += "Content-Disposition:form-data; name=\"";
			part += entry.getKey();
			part += "\"\r\n\r\n";
			part += entry.getValue();
			part += "\r\n";
			output.write(part.getBytes());
		}
	}

	/**
	 * Must be the last write. Parts added after the closing delimiter fall outside the form.
	 */
	public void writeEnd() throws IOException {
		String part = "--";
		part += boundry;
		part += "--\r\n";
		output.write(part.getBytes());
	}

	public void writeImageFile(Bitmap bitmap) throws IOException {
		String part = "--";
		part += boundry;
		part += "\r\n";
		part += "Content-Disposition:form-data; name=\"pic\"; filename=\"snapshot.jpg\"\r\n";
		part += "Content-Type:image/jpeg\r\n";
		part += "Content-Transfer-Encoding: binary\r\n\r\n";
		output.write(part.getBytes());
		// The JPEG bytes at quality 70 are streamed straight into output, between the part headers
		// and the trailing CRLF.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
		part = "\r\n";
		output.write(part.getBytes());
	}

	public void writeVideoFile(ByteBuffer byteArray) throws IOException {
		String part = "--";
		part += boundry;
		part += "\r\n";
		part += "Content-Disposition:form-data; name=\"video\"; filename=\"video.mp4\"\r\n";
		part += "Content-Type:video/mp4\r\n";
		part += "Content-Transfer-Encoding: binary\r\n\r\n";
		output.write(part.getBytes());
		// Writes the backing array from position up to limit without moving the buffer's position.
		// array() throws for direct or read-only buffers.
		int offset = byteArray.position();
		int len = byteArray.limit() - offset;
		output.write(byteArray.array(), offset, len);
		part = "\r\n";
		output.write(part.getBytes());
	}
}
