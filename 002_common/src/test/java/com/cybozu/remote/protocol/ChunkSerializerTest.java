/*
 * Round-trips chunks through ChunkSerializer and reads them back with the same prefix-then-body
 * steps the file's class comment names. A frame is an 8-byte prefix, holding a magic int and a
 * size int, followed by that many serialized bytes. readFrame peeks at the prefix and returns null
 * until the whole frame has arrived, and only then consumes it. The two tests cover a frame that
 * arrives split in two writes, and two frames that arrive together in one write.
 */
package com.cybozu.remote.protocol;

import static org.assertj.core.api.Assertions.assertThat;

import com.cybozu.remote.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * ChunkSerializer で書いたフレームを, RelayClientImpl と同じ手順 (ByteArrayBuffer, マジックナンバー, サイズ, toChunk) で読み戻す.
 */
class ChunkSerializerTest {

    @Test
    void normalChunkRoundTripsThroughSplitFrame() {
        // Every header field is set to a value other than its default, so a field lost in the
        // round trip would show up.
        Chunk chunk = new Chunk();
        ChunkHeader header = chunk.getHeader();
        header.setCommandType(ChunkCommandType.NORMAL_CHUNK);
        header.setRemoteId("R1234567");
        header.setRequestId("/127.0.0.1:50000:1");
        header.setChunkNo(3);
        header.setLastFlag(true);
        header.setTerminalType(TerminalType.CELLULAR);
        chunk.setBody("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

        // Serializes the chunk, then copies it into a plain array so it can be cut at any byte.
        byte[] frame = toBytes(ChunkSerializer.toByteBuffer(chunk));
        ByteArrayBuffer received = new ByteArrayBuffer();
        // TLS レコードの途中で切れたフレーム: プレフィックスも揃わない
        received.write(ByteBuffer.allocate(5).put(frame, 0, 5));
        // With only 5 of the 8 prefix bytes present, the look-ahead fails and nothing is consumed.
        assertThat(readFrame(received)).isNull();
        // ByteArrayBuffer.write takes the bytes up to the buffer's position, so this appends
        // exactly the remaining length minus 5 bytes.
        received.write(ByteBuffer.allocate(frame.length).put(frame, 5, frame.length - 5));

        Chunk read = readFrame(received);
        assertThat(read).isNotNull();
        ChunkHeader readHeader = read.getHeader();
        assertThat(readHeader.getCommandType()).isEqualTo(ChunkCommandType.NORMAL_CHUNK);
        assertThat(readHeader.getRemoteId()).isEqualTo("R1234567");
        assertThat(readHeader.getRequestId()).isEqualTo("/127.0.0.1:50000:1");
        assertThat(readHeader.getChunkNo()).isEqualTo(3);
        assertThat(readHeader.isLastFlag()).isTrue();
        assertThat(readHeader.getTerminalType()).isEqualTo(TerminalType.CELLULAR);
        assertThat(read.getBody()).isEqualTo(chunk.getBody());
        // Exactly one frame was consumed, with no bytes left over.
        assertThat(received.isReadable(1)).isFalse();
    }

    @Test
    void controlChunksWithoutBodyFollowEachOther() {
        // The heartbeat leaves the request id, terminal type and body unset, to check that absent
        // fields read back as null and size 0.
        Chunk heartbeat = new Chunk();
        heartbeat.getHeader().setCommandType(ChunkCommandType.CLIENT_REQUEST_HEARTBEAT);
        heartbeat.getHeader().setRemoteId("R1234567");
        heartbeat.getHeader().setLastFlag(true);
        Chunk reconnect = new Chunk();
        reconnect.getHeader().setCommandType(ChunkCommandType.SERVER_REQUEST_RECONNECT);
        reconnect.setBody("10000".getBytes(StandardCharsets.US_ASCII));

        ByteArrayBuffer received = new ByteArrayBuffer();
        byte[] first = toBytes(ChunkSerializer.toByteBuffer(heartbeat));
        byte[] second = toBytes(ChunkSerializer.toByteBuffer(reconnect));
        // Both frames arrive in a single write, so the reader must split them.
        received.write(ByteBuffer.allocate(first.length + second.length).put(first).put(second));

        Chunk readHeartbeat = readFrame(received);
        assertThat(readHeartbeat.getHeader().getCommandType()).isEqualTo(ChunkCommandType.CLIENT_REQUEST_HEARTBEAT);
        assertThat(readHeartbeat.getHeader().getRequestId()).isNull();
        assertThat(readHeartbeat.getHeader().getTerminalType()).isNull();
        assertThat(readHeartbeat.getSize()).isZero();
        // The second frame reads straight after the first, which shows the first read consumed
        // exactly 8 bytes plus its size.
        Chunk readReconnect = readFrame(received);
        assertThat(readReconnect.getHeader().getCommandType()).isEqualTo(ChunkCommandType.SERVER_REQUEST_RECONNECT);
        assertThat(new String(readReconnect.getBody(), StandardCharsets.US_ASCII)).isEqualTo("10000");
    }

    /** RelayClientImpl.assembleUserRequest と同じ読み方. フレームが揃っていなければ null */
    private static Chunk readFrame(ByteArrayBuffer userRequest) {
        // Two big-endian ints (ByteBuffer's default order): the magic number, then the size of the
        // serialized chunk.
        ByteBuffer chunkPrefix = ByteBuffer.allocate(8);
        if (!userRequest.readLookAhead(chunkPrefix)) {
            return null;
        }
        // readLookAhead leaves the position at the end, so flip before reading the ints.
        chunkPrefix.flip();
        assertThat(chunkPrefix.getInt()).isEqualTo(1367503234);
        int chunkSize = chunkPrefix.getInt();
        // The size excludes the prefix. For example, a size of 40 needs 48 unread bytes before the
        // frame can be taken.
        if (!userRequest.isReadable(chunkSize + 8)) {
            return null;
        }
        // Consumes the prefix that was only peeked at. read overwrites the buffer from the start,
        // whatever its position.
        userRequest.read(chunkPrefix);
        ByteBuffer chunkBytes = ByteBuffer.allocate(chunkSize);
        // Takes exactly chunkSize bytes. The buffer is handed to toChunk as filled, without a
        // flip.
        userRequest.read(chunkBytes);
        return ChunkSerializer.toChunk(chunkBytes);
    }

    /**
     * Copies the bytes between the buffer's position and its limit, advancing its position to the
     * limit.
     */
    private static byte[] toBytes(ByteBuffer frame) {
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        return bytes;
    }
}
