/*
 * Base for a packet channel that queues outgoing byte arrays and sorts incoming ones.
 * handleMessage acts on control codes at once (ping, sync, pause, end) and queues other packets.
 * processQueue then applies the queued packets through the Channel, one source at a time, and
 * blocks a source after repeated failures. Subclasses supply onStart, flushOutput and readInput.
 * start launches a ReaderThread, and nothing is queued before start or after close.
 */
import java.io.IOException;
import java.util.Vector;

abstract class Transport
{
	private Channel link;

	private boolean ready;

	private boolean suspended;
	private long pingSentTime;
	private boolean syncing; //if the channel is wating for a syncing message for talking
	protected boolean started = false;
	/**
	 * Per-source state indexed by source id, with slot 0 for messages that have no source.
	 * initChannels resizes all three arrays.
	 */
	private int[] failCounts = { 0 };
	public byte team;
	private boolean[] sendable = { true };

	private boolean[] blocked = { false };

	protected Vector outgoingQueue;
	protected Vector incomingQueue;
	private ReaderThread readerThread;

	public int remoteId;
	public int localId = -1;

	abstract void onStart();

	public Transport(Channel linkChannel) {
		this.link = linkChannel;
		this.outgoingQueue = new Vector();
		this.incomingQueue = new Vector();
	}

	public final void start() {
		this.started = true;
		this.readerThread = new ReaderThread(this);
		this.readerThread.start();
	}

	/**
	 * Slots run 0..count, so count 3 gives arrays of 4. Setting ready makes processQueue ask the
	 * link for each message's source.
	 */
	public final void initChannels(int count) {
		this.failCounts = new int[count + 1];
		this.sendable = new boolean[count + 1];
		this.blocked = new boolean[count + 1];
		int index = 0;
		while (index <= count) {
			this.failCounts[index] = 0;
			this.sendable[index] = true;
			this.blocked[index] = false;
			index++;
		}
		this.ready = true;
	}

	/**
	 * Packets that are null or empty, or arrive before start or after close, are dropped without
	 * notice.
	 */
	public final void sendPacket(byte[] packet) {
		if (this.started && packet != null && packet.length > 0) {
			this.outgoingQueue.addElement(packet);
		}
	}

	/**
	 * The ping is code 102. The stored time lets the 103 reply measure the round trip.
	 */
	protected final void sendPing() {
		this.pingSentTime = System.currentTimeMillis();
		byte[] ping = new byte[1];
		ping[0] = 102;
		this.sendPacket(ping);
	}

	abstract void flushOutput() throws IOException;

	abstract void readInput() throws IOException;

	/**
	 * An IO error while flushing sends XC through the link and then closes.
	 */
	public final void processOutgoing() {
		if (!this.started) {
			return;
		}
		try {
			this.flushOutput();
		} catch (IOException ex) {
			this.sendErrorAndClose();
		}
	}

	public final void processQueue() {
		if (!this.started) {
			return;
		}
		if (this.incomingQueue.size() == 0) {
			return;
		}
		int sourceIndex = 0;
		int messageIndex = 0;
		// step records how far the loop got, for the error log
		int step = 0;
		try {
			// Every source may try one packet per pass. After a failure the source is skipped for
			// the rest of the pass, so its later packets stay in order behind the failed one.
			int si = 0;
			while (si < this.sendable.length) {
				this.sendable[si] = true;
				si++;
			}
			messageIndex = 0;
			step = 1;
			while (messageIndex < this.incomingQueue.size()) {
				byte[] message = (byte[]) this.incomingQueue.elementAt(messageIndex);
				step = 2;
				// Before initChannels every message counts as source 0, and source ids beyond the
				// arrays also fall back to 0.
				if (!this.ready) {
					sourceIndex = 0;
				} else {
					sourceIndex = this.link.sourceOf(message);
				}
				step = 3;
				if (sourceIndex >= this.sendable.length) {
					sourceIndex = 0;
				}
				if (sourceIndex == 0 || !this.blocked[sourceIndex]) {
					if (sourceIndex != 0 && !this.sendable[sourceIndex]) {
						step = 8;
						messageIndex++;
						continue;
					} else {
						step = 9;
						// A packet that is applied is removed, so messageIndex stays put and the
						// next packet moves into that slot.
						if (this.link.applyPacket(message, false)) {
							step = 16;
							this.failCounts[sourceIndex] = 0;
							this.incomingQueue.removeElementAt(messageIndex);
						} else {
							step = 10;
							if (sourceIndex != 0) {
								this.sendable[sourceIndex] = false;
								if (!this.link.isClosed()) {
									this.failCounts[sourceIndex] += 1;
								}
								step = 11;
								// The 51st failure in a row blocks the source; the count only
								// grows while the link is open and resets on success. The block is
								// sent through relay when the link is ready, otherwise as a code
								// 14 packet, and the pass ends.
								if (this.failCounts[sourceIndex] > 50) {
									step = 12;
									this.failCounts[sourceIndex] = 0;
									this.blocked[sourceIndex] = true;
									step = 13;
									if (this.link.isReady()) {
										GameState.world.relay((byte) sourceIndex, (byte) sourceIndex, (byte) 1);
									} else {
										byte channelId = (byte) sourceIndex;
										byte[] block = new byte[3];
										block[0] = 14;
										block[1] = channelId;
										block[2] = (byte) this.localId;
										this.sendPacket(block);
									}
									step = 14;
									return;
								}
							} else {
								// Failed source-0 packets stay queued and are tried again on the
								// next pass.
								step = 15;
								messageIndex++;
							}
						}
					}
				} else {
					// Packets from a blocked source are discarded, except code 15, which is
					// applied and lifts the block.
					step = 4;
					if (message[0] == 15) {
						this.link.applyPacket(message, false);
						step = 5;
						this.blocked[sourceIndex] = false;
						step = 6;
					}
					this.incomingQueue.removeElementAt(messageIndex);
					step = 7;
					continue;
				}
				step = 17;
			}
		} catch (Exception ex) {
			new StringBuffer().append("!!! ").append(messageIndex)
					.append("/").append(this.incomingQueue.size())
					.append(" ").append(sourceIndex)
					.append(" ").append(step)
					.toString();
		}
	}

	/**
	 * 111 passes message[1] to the menu and closes. 107 resumes and asks the world to sync. 110
	 * sets state 2 and runs onStart. 105 sets state 1 and answers with a sync request. 104 and 106
	 * clear both queues and turn on syncing; 104 also resets state, while 106 suspends. Code 1 is
	 * applied at once. While syncing, all other codes are dropped.
	 */
	protected final void handleMessage(byte[] message) {
		System.currentTimeMillis();
		if (message[0] == 111) {
			GameState.menu.handleAction(message[1]);
			this.close();
		} else if (message[0] == 107) {
			if (this.link.isReady() && this.localId != -1) {
				this.link.setFlag(this.localId, false);
			}
			this.suspended = false;
			if (!this.link.isClosed()) {
				this.syncing = false;
				GameState.world.requestSync(message[1]);
			}
		} else if (message[0] == 110) {
			this.link.setState(2);
			this.onStart();
		} else if (message[0] == 105) {
			this.link.setState(1);
			if (!this.link.isClosed()) {
				this.syncing = false;
				this.sendSyncRequest();
			}
		} else if (message[0] == 104 || message[0] == 106) {
			this.outgoingQueue.removeAllElements();
			this.incomingQueue.removeAllElements();
			if (message[0] == 104) {
				this.link.setState(0);
			} else {
				if (this.localId != -1 && this.link.isReady()) {
					this.link.setFlag(this.localId, true);
				}
				this.suspended = true;
			}
			this.syncing = true;
		} else if (message[0] == 0x0001) {
			this.link.applyPacket(message, false);
		} else {
			if (this.syncing) {
				return;
			}
			// 102 is answered with 103. A 103 records the time since the last ping and pings
			// again, so pings keep going back and forth.
			if (message[0] == 102) {
				byte[] reply = new byte[1];
				reply[0] = 103;
				this.sendPacket(reply);
			} else if (message[0] == 103) {
				long delta = System.currentTimeMillis() - this.pingSentTime;
				this.link.setTimestamp(delta);
				this.sendPing();
			} else if (this.started) {
				this.incomingQueue.addElement(message);
			}
		}
	}

	protected final void sendErrorAndClose() {
		this.link.writeText("XC");
		this.close();
	}

	/**
	 * Does nothing unless started. On a ready link, a 101 packet with localId is applied and
	 * written when localId is set; otherwise state 2 is set. onStart runs in both cases.
	 */
	public final void close() {
		if (!this.started) {
			return;
		}
		this.started = false;
		if (this.link.isReady()) {
			if (this.localId >= 0) {
				byte[] closePacket = new byte[2];
				closePacket[0] = 101;
				closePacket[1] = (byte) this.localId;
				this.link.applyPacket(closePacket, false);
				this.link.write(closePacket);
			}
		} else {
			this.link.setState(2);
		}
		this.onStart();
	}

	/**
	 * Sends 104 on a ready link and 106 otherwise, flushes at once, then drops pending input and
	 * waits in syncing mode.
	 */
	public final void sendHello() {
		byte[] hello = new byte[1];
		if (this.link.isReady()) {
			hello[0] = 104;
		} else {
			hello[0] = 106;
		}
		this.sendPacket(hello);
		this.processOutgoing();
		this.incomingQueue.removeAllElements();
		this.syncing = true;
	}

	private void sendSyncRequest() {
		byte[] syncRequest = new byte[2];
		syncRequest[0] = 107;
		syncRequest[1] = (byte) this.localId;
		this.sendPacket(syncRequest);
		this.sendPing();
	}

	/**
	 * On a ready link it sends 105 and requests a sync for its own id, leaving syncing on while
	 * suspended. Otherwise it sends a 107 request followed by a ping.
	 */
	public final void sendSync() {
		System.currentTimeMillis();
		if (this.link.isReady()) {
			byte[] syncReq = new byte[1];
			syncReq[0] = 105;
			this.sendPacket(syncReq);
			if (!this.suspended) {
				this.syncing = false;
			}
			GameState.world.requestSync((byte) this.localId);
		} else {
			this.syncing = false;
			this.sendSyncRequest();
		}
	}
}
