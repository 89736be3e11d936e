package com.hs.frmwk.hnet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.hs.frmwk.hnet.ByteArrayHolder;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.Prop;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToInMemoryFile;
import com.hs.frmwk.hnet.store.InMemoryFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The byte-array round trip the generated JWS code makes of HNetFile parameters, and the holders and lists
 * that the byte lengths of a call's header are counted from.
 */
public class MarshalUtilsTest {
	@Test
	public void hnetFileGoesThroughByteArrays() {
		byte[] bytes = MarshalUtils.toByteArray(new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile("hello".getBytes()))));
		// 4 header bytes plus the 5 bytes of "hello".
		assertEquals(4 + 5, bytes.length);

		InMemoryFile received = new InMemoryFile();
		MarshalUtils.fromByteArray(new HNetFile(new HNetFileStoreToInMemoryFile(received)), bytes);
		assertEquals("hello", new String(received.toByteArray()));
	}

	@Test
	public void byteLengthsAreTheBytesMarshalWrites() {
		Prop p = new Prop();
		p.set("name", "a.txt");
		// Header lengths are counted from getByteLength, so it must equal the marshalled size,
		// both for a filled Prop and, below, for an emptied one.
		assertEquals(MarshalUtils.toByteArray(p).length, p.getByteLength());
		Prop received = new Prop();
		MarshalUtils.fromByteArray(received, MarshalUtils.toByteArray(p));
		assertEquals(p.getByteLength(), received.getByteLength());
		p.clear();
		assertEquals(MarshalUtils.toByteArray(p).length, p.getByteLength());

		// A fixed length of 3, shorter than the 6-byte array, must still agree with what marshal
		// writes.
		ByteArrayHolder fixed = new ByteArrayHolder("abcdef".getBytes(), 3);
		assertEquals(MarshalUtils.toByteArray(fixed).length, fixed.getByteLength());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A char is written as 2 bytes.
		assertEquals(2, MarshalUtils.marshal(new DataOutputStream(out), 'A'));
		// Offset 3, length 2 writes "lo": 2 bytes, so 4 in all with the char.
		assertEquals(2, MarshalUtils.marshal(out, "hello".getBytes(), 3, 2));
		assertEquals(4, out.size());
	}

	@Test
	public void holdersStayVariableLengthAfterUnmarshal() {
		byte[] hi = MarshalUtils.toByteArray(new StringHolder("hi"));
		StringHolder s = new StringHolder();
		MarshalUtils.fromByteArray(s, hi);
		// The 2-byte value read first must not fix the holder's length: the longer "hello" is
		// taken whole.
		MarshalUtils.fromByteArray(s, MarshalUtils.toByteArray(new StringHolder("hello")));
		assertEquals("hello", s.getValue());
		assertEquals(4 + 5, MarshalUtils.toByteArray(s).length);

		ByteArrayHolder b = new ByteArrayHolder();
		MarshalUtils.fromByteArray(b, hi);
		MarshalUtils.fromByteArray(b, MarshalUtils.toByteArray(new ByteArrayHolder("hello".getBytes())));
		assertEquals("hello", new String(b.getValue()));
		assertEquals(4 + 5, MarshalUtils.toByteArray(b).length);
	}

	@Test
	public void fixedLengthHoldersReceiveAndBuffersHoldTheirText() {
		ByteArrayHolder b = new ByteArrayHolder(3);
		// A fixed-length holder reads exactly its 3 bytes from input that carries no header.
		MarshalUtils.fromByteArray(b, "abc".getBytes());
		assertEquals("abc", new String(b.getValue()));

		StringHolder s = new StringHolder(new StringBuffer("abc"));
		assertEquals("abc", s.getValue());
	}

	@Test
	public void aCStyleStringIsReadWholeFromAStreamThatAnswersInParts() throws Exception {
		// A single read gets only "ab" from the first stream. The 5 bytes a, b, c, 0, 0 must be
		// gathered across both streams, and the text ends at the first 0.
		SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()),
				new ByteArrayInputStream(new byte[] {'c', 0, 0, 'x'}));
		assertEquals("abc", IOUtils.readCStyleString(in, 5));
		// Exactly 5 bytes were consumed, so 'x' is still there.
		assertEquals('x', in.read());
	}

	static HNetFile file(String text) {
		return new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile(text.getBytes())));
	}

	@Test
	public void listsInsertAtTheIndexAndRefuseABadSet() {
		HNetMarshalArrayList holders = new HNetMarshalArrayList();
		holders.add(new StringHolder("a"));
		holders.add(new StringHolder("b"));
		// Inserted before "b": the order becomes a, c, b.
		holders.addAll(1, Arrays.asList(new Object[] {new StringHolder("c")}));
		assertEquals("c", ((StringHolder) holders.get(1)).getValue());

		HNetFileArrayList files = new HNetFileArrayList();
		files.add(file("a"));
		files.add(file("b"));
		HNetFile c = file("c");
		files.addAll(1, Arrays.asList(new Object[] {c}));
		assertSame(c, files.get(1));
		try {
			// The valid indexes are 0 to 2, so 3 is past the end.
			files.set(3, file("d"));
			fail("set past the end answered as if done");
		} catch (IndexOutOfBoundsException expected) {
		}
		try {
			holders.set(3, new StringHolder("d"));
			fail("set past the end answered as if done");
		} catch (IndexOutOfBoundsException expected) {
		}
		// a file replaced by another marshal item (as HNetQueueConnection puts its url) and back
		files.set(0, new StringHolder("url"));
		files.set(0, file("e"));
		// After the swap to a StringHolder and back, the byte length still matches the marshalled
		// size.
		assertEquals(MarshalUtils.toByteArray(files).length, files.getByteLength());
	}
}
