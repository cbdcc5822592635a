import java.io.IOException;

/**
 * Runs script bytecode from up to five loaded StageData channels. Each voice is one running entry
 * with its own offset into its channel's data, and opcode 0x04 hands a command to the host as a
 * track.
 */
public final class ScriptRunner implements Runnable
{
	// Maximum number of stages that can be loaded at once
	private int maxChannels;
	
	// Maximum number of voices
	private int voiceCount = 255;
	private int[] voiceActive;
	private int[] voiceNote;
	private int[] voiceOffset;
	private int[] voiceTag;
	public byte[] voiceChannel;
	private int[] localVars;
	private byte[] voiceLoop;
	private int[] argBuffer;
	private int argCount;
	public int trackCount = 255;
	public int[] trackActive;
	
	/**
	 * Track variables
	 */
	public int[] trackNote;
	public int[] trackVoice;
	private int[] trackArgCount;
	private int[][] trackArgs;
	
	private StageData[] channels;
	public ScriptHost host;
	public boolean hostDriven = true;
	protected static String scriptPath = "/script/";
	protected static String scriptExt = ".str";
	private Thread worker;
	public boolean running = false;
	private static boolean initialized = false;
	public static int activeCount = 0;
	public int currentTrack;
	
	/**
	 * Static, so the path and extension change for every runner.
	 */
	public static void setPaths(String path, String ext)
	{
		scriptPath = null;
		scriptExt = null;
		scriptPath = path;
		scriptExt = ext;
	}
	
	/**
	 * running is cleared before notify, so the woken worker leaves its loop instead of waiting
	 * again.
	 */
	public final synchronized void release()
	{
		running = false;
		
		if (!hostDriven)
		{
			notify();
		}

		if (channels != null)
		{
			for (int j = 0; j < channels.length; j++)
			{
				if (channels[j] != null)
				{
					channels[j].release();
					channels[j] = null;
				}
			}

			channels = null;
		}
		
		if (voiceActive != null)
		{
			voiceActive = null;
		}
		
		if (voiceNote != null)
		{
			voiceNote = null;
		}

		if (voiceOffset != null)
		{
			voiceOffset = null;
		}
		
		if (voiceTag != null)
		{
			voiceTag = null;
		}
		
		if (localVars != null)
		{
			localVars = null;
		}
		
		if (argBuffer != null)
		{
			argBuffer = null;
		}
		
		if (trackActive != null)
		{
			trackActive = null;
		}

		if (trackNote != null)
		{
			trackNote = null;
		}

		if (trackVoice != null)
		{
			trackVoice = null;
		}
		
		if (trackArgCount != null)
		{
			trackArgCount = null;
		}
		
		if (trackArgs != null)
		{
			for (int i = 0; i < trackCount; i++)
			{
				if (trackArgs[i] != null)
				{
					trackArgs[i] = null;
				}
			}
			
			trackArgs = null;
		}
		
		if (voiceLoop != null)
		{
			voiceLoop = null;
		}

		System.gc();
		
		// activeCount is static and shared, so this zeroes it for every runner.
		activeCount = 0;
	}
	
	/**
	 * The count arguments are not used: channels, voices and tracks are all fixed at 5. Each voice
	 * gets 30 local variable slots in localVars.
	 */
	public ScriptRunner(ScriptHost host, boolean useAudio, int channelCount, int voiceCount, int trackCount)
	{
		maxChannels = 5;
		channels = new StageData[maxChannels];
		
		this.voiceCount = 5;
		this.trackCount = 5;
		
		voiceActive = new int[this.voiceCount];
		voiceNote = new int[this.voiceCount];
		voiceOffset = new int[this.voiceCount];
		voiceTag = new int[this.voiceCount];
		
		// 30 slots per voice, e.g. slot 4 of voice 2 is localVars[64].
		localVars = new int[this.voiceCount * 30];
		voiceChannel = new byte[this.voiceCount];
		voiceLoop = new byte[this.voiceCount];
		// A command carries at most 25 arguments, the size of argBuffer and of each trackArgs row.
		argBuffer = new int[25];
		
		trackActive = new int[this.trackCount];
		trackNote = new int[this.trackCount];
		trackVoice = new int[this.trackCount];
		trackArgCount = new int[this.trackCount];
		
		trackArgs = new int[this.trackCount][25];
		
		this.host = host;

		// hostDriven is forced to false, so a worker thread always starts here. It sleeps in wait()
		// whenever no voice is active.
		hostDriven = false;
			
		if (!hostDriven)
		{
			running = true;
			
			activeCount = 0;
			
			worker = new Thread(this);
			worker.start();
		}
	}
	
	/**
	 * A name that is already loaded is not loaded again, and with all five channels taken the call
	 * does nothing.
	 */
	public final void loadScript(String scriptName, boolean isBG) throws IOException
	{
		// Find an open channel before loading
		int i = 0;
		
		while (i < maxChannels)
		{
			if (channels[i] == null)
			{
				channels[i] = new StageData(scriptName, false);
				break;
			}
			else if (channels[i].name.equals(scriptName))
			{
				break;
			}
			
			i++;
		}
	}
	
	public final void releaseChannel(int channel)
	{
		channels[channel].release();
		channels[channel] = null;
	}
	
	/**
	 * Tracks and voices are freed before their channels go, so no voice is left running on a
	 * released channel.
	 */
	public final synchronized void stopAll()
	{
		// Stop all running tasks
		resetTracks();
		
		for (int i = 0; i < maxChannels; i++)
		{
			if (channels[i] != null)
			{
				releaseChannel(i);
			}
		}
	}
	
	private synchronized void wakeWorker()
	{
		if (!hostDriven)
		{
			notify();
		}
	}
	
	public final void resetTracks()
	{
		int i = 0;
		
		while (i < trackCount)
		{
			if (trackActive[i] != 0)
			{
				trackActive[i] = 0;
			}
			
			i++;
		}
		
		i = 0;
		
		while (i < voiceCount)
		{
			if (voiceActive[i] != 0)
			{
				voiceActive[i] = 0;
			}
			
			i++;
		}
		
		// activeCount is static, so this clears the count for every runner.
		activeCount = 0;
	}
	
	/**
	 * Takes the lowest free voice; when all five are busy the note is not started. Called with the
	 * monitor held, from playByName or the worker.
	 */
	private void startVoice(int channel, int note, int tag, boolean force)
	{
		for (int i = 0; i < voiceCount; i++)
		{
			if (voiceActive[i] == 0)
			{
				voiceNote[i] = note;
				// offsets and flags are indexed by note, the entry number in the channel's string
				// table.
				voiceOffset[i] = channels[channel].offsets[note];
				voiceActive[i] = 1;
				voiceChannel[i] = (byte)channel;
				voiceLoop[i] = channels[channel].flags[note];
				activeCount++;
				voiceTag[i] = tag;
				
				// Tag 300 marks a voice started by name, with no caller to resume. Any other tag
				// is the index of the voice that called it.
				if (tag == 300)
				{
					// A voice started by a caller needs no notify, because the worker is running
					// it.
					wakeWorker();
				}
				
				break;
			}
		}
	}
	
	public final synchronized void playByName(String name)
	{
		int channel = -1;
		int entry = -1;
		
		// Uses the first loaded channel whose string table holds the name.
		for (int i = 0; i < maxChannels; i++)
		{
			if (channels[i] == null)
			{
				continue;
			}
			
			StageData script = channels[i];
			
			channel = i;
			
			entry = -1;
			
			// The first channel whose strings hold the name ends the search; otherwise channel
			// goes back to -1 for the next one.
			for (int j = 0; j < script.strings.length; j++)
			{
				if (name.equals(script.strings[j]))
				{
					entry = j;
					break;
				}
			}
			
			if (entry == -1)
			{
				channel = -1;
			}
			else
			{
				break;
			}
		}
		
		if (entry == -1 || channel == -1)
		{
			return;
		}
		
		startVoice(channel, entry, 300, false);
	}

	// MoveHandler starts named entries such as "scr4" and "bossend" under this name.
	public final void play(String name)
	{
		playByName(name);
	}

	public final int getArg(int index)
	{
		int value = 0;
		
		try
		{
			// An index outside the current track's 25 slots is caught and reads as 0.
			value = trackArgs[currentTrack][index];
		}
		catch (Exception e)
		{
			e.printStackTrace();
			e.printStackTrace();
		}
		
		return value;
	}
	
	public final short[] getTextArg(int index)
	{
		// The argument is a row in the text table of the channel that the track's voice runs on.
		int row = getArg(index);
		
		byte channel = voiceChannel[trackVoice[currentTrack]];
		return channels[channel].shortTable[row];
	}
	
	/**
	 * Synchronized, so wait() gives up the monitor while idle and between passes. wakeWorker,
	 * wakeTrack and release call notify to resume it.
	 */
	public final synchronized void run()
	{
		int i = 0, j = 0, k = 0, b = 0;
		int c = 0, r = 0;
		int v = 0;
		byte opcode = 0;
		int previousTrack = 0;
		
		// Task commands are always queued as tracks
		boolean immediate = false;
		
		try
		{
			// Loop through all active voices
			while (running)
			{
				i = 0;
				
				while (i < voiceCount)
				{
					// voiceActive values: 0 is a free slot, 1 means the voice runs, and 2 means it
					// waits for a called note or a host track.
					if (voiceActive[i] != 0)
					{		
						// If this voice is waiting for an event to finish, ignore
						if (voiceActive[i] == 2)
						{
							i++;
							continue;
						}
						
						if (voiceActive[i] == 1)
						{
							// Read each data byte
							j = i;
							
							try
							{
								while (true)
								{
									// readByte returns a signed byte, so the end byte 0xFF reads
									// as -1.
									if ((opcode = readByte(j)) == -1)
									{
										// At the end of a called note, the calling voice in
										// voiceTag is set running again before this voice is
										// freed.
										if (voiceTag[j] != 300)
										{
											voiceActive[voiceTag[j]] = 1;
											activeCount++;
										}
										
										stopVoice(j);
										break;
									}
									
									// 0x05 is a prefix. The next byte selects the control-flow or
									// variable operation.
									if (opcode == (byte)0x05)
									{
										// 0x15 yields. The voice stays active and carries on from
										// the next byte on a later pass.
										if ((opcode = readByte(j)) == (byte)0x15)
										{
											break;
										}
										else if (opcode == (byte)0x14)
										{
											voiceLoop[j]++;
										}
										else if (opcode == (byte)0x13)
										{
											// This jump and the ones below take an absolute offset
											// into the channel's data, read as 4 bytes.
											voiceOffset[j] = readInt(j);
										}
										else if (opcode == 0xb)
										{							
											b = readByte(j);

											r = readByte(j);

											// Destination kind: 1 is a channel index slot, 2 is
											// this voice's local slot, r + voice * 30.
											if (b == 1)
											{
												channels[voiceChannel[j]].indices[r] = readValue(j);
											}
											else if (b == 2)
											{
												localVars[r + (j * 30)] = readValue(j);
											}
										}
										else if (opcode == 0x12)
										{
											// The stored value comes from the host. v is the
											// signed first byte that readArgs reads.
											b = readByte(j);

											r = readByte(j);

											c = readByte(j);

											v = readArgs(j);

											if (b == 1)
											{
												channels[voiceChannel[j]].indices[r] = host.resolveOperand(v);
											}
											else if (b == 2)
											{
												localVars[r + (j * 30)] = host.resolveOperand(v);
											}
										}
										else if (opcode == 0x05)
										{
											// If the condition holds, skip the jump target; otherwise jump
											if (compare(j))
											{
												readInt(j);
											}
											else
											{
												voiceOffset[j] = readInt(j);
											}
										}
										else if (opcode == 0x6)
										{
											voiceOffset[j] = readInt(j);
										}
										else if (opcode == 0x7)
										{
											// If the condition holds, skip the jump target; otherwise jump
											if (compare(j))
											{
												readInt(j);
											}
											else
											{
												voiceOffset[j] = readInt(j);
											}
										}
										else if (opcode == 0x08)
										{
											voiceOffset[j] = readInt(j);
										}
										else if (opcode == 0x09)
										{
											voiceOffset[j] = readInt(j);
										}
										else if (opcode == 0x0a)
										{
											v = readByte(j);
											
											// The voice waits while the called note runs. The
											// called note gets this voice's index as its tag, so
											// it can resume this voice when it ends.
											voiceActive[j] = 2;
											activeCount--;
											
											// Start the called note; it reactivates voice j when it ends
											startVoice(voiceChannel[j], v, j, false);
											// The called note sits in the lowest free voice, so it
											// runs later in this pass when that slot is above j,
											// and otherwise on the next pass.
											break;
										}
									}
									else if (opcode == 0x04)
									{
										// readArgs returns a signed byte. Adding 256 maps command
										// numbers to 0..255.
										if ((c = readArgs(j)) < 0)
										{
											c += 256;
										}
										
										// Queued path: the voice waits in a free track until the
										// host calls wakeTrack. If every track is busy, the
										// command is dropped and the voice keeps running.
										if (!immediate)
										{
											k = 0;
											
											// While the voice waits, activeCount is one lower;
											// wakeTrack adds it back.
											while (k < trackCount)
											{
												// Assign track info from voice
												if (trackActive[k] == 0)
												{
													voiceActive[j] = 2;
													activeCount--;
													trackVoice[k] = j;
													trackNote[k] = c;
													trackArgCount[k] = argCount;
													
													for (r = 0; r < argCount; r++)
													{
														trackArgs[k][r] = argBuffer[r];
													}
													
													trackActive[k] = 1;
													break;
												}
												
												k++;
											}
											
											// Ends this voice's step whether or not a track was
											// free; the voice carries on from its next byte on a
											// later pass.
											break;
										}
										else
										{
											// Perform task command immediately
											k = 0;
											
											while (k < trackCount)
											{
												// Assign track info from voice
												if (trackActive[k] == 0)
												{
													// Not counted down, because the voice is set running
													// again before this step ends.
													voiceActive[j] = 2;
													
													trackVoice[k] = j;
													trackNote[k] = c;
													trackArgCount[k] = argCount;
													
													for (r = 0; r < argCount; r++)
													{
														trackArgs[k][r] = argBuffer[r];
													}
													
													// Immediate path: currentTrack is pointed at the new
													// track so getArg and getTextArg read its arguments,
													// and is restored afterwards.
													previousTrack = currentTrack;
													
													currentTrack = k;
													
													// trackActive[k] is never set on this path, so the
													// slot is free again once the host returns.
													if (!host.executeCommand(c))
													{
														host.checkCondition(c);
													}
													
													voiceActive[j] = 1;
													
													currentTrack = previousTrack;
													break;
												}
												
												k++;
											}
										}
									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();

								// A failed step leaves the offset where it broke, so the voice is
								// stopped rather than failing again on every pass.
								if (voiceActive[j] == 1)
								{
									stopVoice(j);
								}
							}
						}
					}
					
					i++;
				}
				
				// With nothing active, the worker sleeps until notify. If release has cleared
				// running, it leaves the loop instead. While voices run, it waits a moment between
				// passes, which lets release and the host's calls take the monitor.
				if (activeCount == 0)
				{
					if (!hostDriven)
					{
						try
						{
							if (running)
							{
								wait();
							}
							else
							{
								break;
							}
						}
						catch (InterruptedException e) {}
					}
					else
					{
						break;
					}
				}
				else
				{
					wait(1);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Always decrements activeCount, so call it only on a voice in state 1.
	 */
	public void stopVoice(int voice)
	{
		voiceActive[voice] = 0;
		activeCount--;
	}
	
	/**
	 * Reads one operand at the voice's offset, e.g. bytes 06 00 00 00 0A give 10.
	 */
	private int readValue(int voice)
	{
		byte opcode = readByte(voice);
		byte index = 0;
		int value = 0;
		
		// Operand kinds: 1 is a channel index slot, 2 is a local slot, 6 is a 4-byte literal. Any
		// other kind gives 0 and reads nothing more.
		if (opcode == 1)
		{	
			index = readByte(voice);
			
			value = channels[voiceChannel[voice]].indices[index];
		}
		else if (opcode == 2)
		{
			index = readByte(voice);
			
			value = localVars[index + (voice * 30)];
		}
		else if (opcode == 6)
		{
			value = readInt(voice);
		}
		
		return value;
	}
	
	/**
	 * The operator and both operands are read before testing, so the offset always ends after the
	 * whole condition, where the jump target starts.
	 */
	private boolean compare(int voice)
	{
		byte opcode = readByte(voice);
		
		int a = readValue(voice);
		
		int b = readValue(voice);
		
		// 0x0c..0x11 stand for >, <, >=, <=, == and !=. Any other code is false.
		switch (opcode)
		{
			case 0x0c:
				if (a > b)
				{
					return true;
				}
				return false;
				
			case 0x0d:
				if (a < b)
				{
					return true;
				}
				return false;
				
			case 0x0e:
				if (a >= b)
				{
					return true;
				}
				return false;
				
			case 0x0f:
				if (a <= b)
				{
					return true;
				}
				return false;
				
			case 0x10:
				if (a == b)
				{
					return true;
				}
				return false;
				
			case 0x11:
				if (a != b)
				{
					return true;
				}
				return false;
		}
		
		return false;
	}
	
	// Reads the argument count and argument byte array, for script
	// functions
	private int readArgs(int voice)
	{
		byte opcode = 0;
		int i = 0;
		
		// The first byte is returned, not stored. The count field is a byte length, e.g. 12 means
		// three ints.
		opcode = readByte(voice);
		argCount = 0;
		
		// Get arg data, convert from bytes to ints
		argCount = readInt(voice) / 4;
		
		i = 0;
		
		while (i < argCount)
		{
			argBuffer[i] = readInt(voice);
			i++;
		}
		
		return opcode;
	}
	
	private int readInt(int voice)
	{
		StageData current = channels[voiceChannel[voice]];
		
		int i = 0;
		
		i = voiceOffset[voice];
		
		// Big-endian: bytes 00 00 01 02 give 258.
		i = ((current.data[i] & 0xff) << 24
			 | ((current.data[i + 1] & 0xff) << 16)
			 | ((current.data[i + 2] & 0xff) << 8)
			 | (current.data[i + 3] & 0xff));
		
		voiceOffset[voice] += 4;
		
		return i;
	}
	
	private byte readByte(int voice)
	{
		StageData current = channels[voiceChannel[voice]];
		
		int i = 0;
		
		i = voiceOffset[voice];
		
		byte b = current.data[i];
		
		voiceOffset[voice]++;
		
		return b;
	}
	
	/**
	 * Dequeue a supposedly waiting track.
	 */
	public final synchronized void wakeTrack(int track)
	{
		// Call once for each queued command after the host has finished it. Each call can add one
		// voice back into activeCount.
		int voice = trackVoice[track];
		
		trackActive[track] = 0;

		// If the voice's channel was released while the track ran, the voice is freed rather than
		// resumed, and is not counted as running.
		if (channels[voiceChannel[voice]] == null)
		{
			voiceActive[voice] = 0;
		}
		else
		{
			voiceActive[voice] = 1;
			activeCount++;
		}
		
		wakeWorker();
	}
}
