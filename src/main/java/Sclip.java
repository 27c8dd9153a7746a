/*
 * Command-line tool that cuts time regions out of a sound file and writes each region as a new
 * file of the same type. main picks one of three spliter overloads from the arguments: a batch
 * file that names its own inputs, a shared input file plus a region list in one of several
 * formats, or a single region given inline. Each path reads the whole input into a byte array,
 * turns time strings into seconds with converter and subtracts drop. It then checks the span with
 * checkTheDuration and hands the bytes to Sclipter to cut and write. Errors print a message and
 * end the program with status 1.
 */
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

class Sclip {
    static String version = "Version 2.1 (2015-01-28)";
    /**
     * Decimal places kept for the seconds part of mm:ss and hh:mm:ss times, rounded half up.
     */
    static int scale = 6;

    /**
     * Options are checked before the argument count, so a first argument that equals an option
     * runs that option even when four arguments are given. Otherwise exactly four arguments run
     * the inline form, and anything else prints help and exits with status 0. Each option except
     * -v reads args[1], and all but -f also read args[2].
     */
    public static void main(String[] args) {
        if (args.length > 0) {
        
            if (args[0].equals("-f")) { spliter(args[1]);
            } else if (args[0].equals("-a")) { spliter(args[1], args[2], "a");
            } else if (args[0].equals("-c")) { spliter(args[1], args[2], "c");
            } else if (args[0].equals("-e")) { spliter(args[1], args[2], "e");
            } else if (args[0].equals("-o")) { spliter(args[1], args[2], "o");
            } else if (args[0].equals("-p")) { spliter(args[1], args[2], "p");
            } else if (args[0].equals("-s")) { spliter(args[1], args[2], "s");
            } else if (args[0].equals("-v")) { System.out.println(version);
            } else if (args.length == 4) { spliter(args[0], args[1], args[2], args[3]);
            } else {
                helpMessage(); System.exit(0);
            }
        
        } else {
           helpMessage(); System.exit(0);
        }
    }
    static void helpMessage() {
        System.out.println("sclip(SoundClip): " + version);
        System.out.println("USAGE 1: sclip [input wave file] [star time] [end time] [output file]");
        System.out.println(" The start time and the end time are indicated as a total of seconds \n or the [hh:mm:ss] form.");
        System.out.println("USAGE 2: sclip -f [batch file F]");
        System.out.println(" The batch file F contains a set of records consisting of \n [input file],[start time],[end time],[output file]  in a CSV style, \n or the format of GIST(General Time Information Format for Linguistics)\n defined by Doe 2015(CILDC4).\n If no output file name, the name is automatically given.");
        System.out.println("USAGE 3: sclip -a [shared input wav file] [batch file A]");
        System.out.println(" The batch file A is a region list in a CSV style, or the format of GIST.\n If no output file name, the name is automatically given.");
        System.out.println("USAGE 4: sclip -c [shared input wav file] [batch file C]");
        System.out.println(" The bach file C contains a set of records, each of which consists of \n [start time] [end time] in this way like a CSV format with a white space \n delimiter. Each output file name is automatically given.");
        System.out.println("USAGE 5: sclip -s [shared input wav file] [batch file S]");
        System.out.println(" The batch file S is a region list made by Sony Sound Forge. This file is \n a CSV file with a white space demilitor. The output file name must be given.");
        System.out.println("USAGE 6: sclip -e [shared input wav file] [batch file E]");
        System.out.println(" The batch file E is a region list made by ELAN, which is usually \n called an eaf file.");
        System.out.println("USAGE 7: sclip -o [shared input wav file] [batch file O]");
        System.out.println(" The batch file O is a region list made by Audacity.");
        System.out.println("USAGE 8: sclip -p [shared input wav file] [batch file P]");
        System.out.println(" The batch file P is an output file from Praat Speech Analyzer. \n Only Labeled reasions are extracted.");
        System.out.println("USAGE 9: sclip -v");
        System.out.println(" It shows the version number.");
        System.out.println("This software is very unfriendly. Sorry.");
    }

    /**
     * Turns a time string into seconds by its count of colon parts: one part is parsed as seconds,
     * two as mm:ss and three as hh:mm:ss. For example "1:02:03.5" gives 1*3600 + 2*60 + 3.5 =
     * 3723.5, and "2:30" gives 150.
     */
    static float converter(String text) {
        float time = 0f;
        String[] temp = text.split(":");
        if (temp.length == 1) {  //seconds output float
            time = Float.parseFloat(text);
        } else if (temp.length == 2) {
            int min = Integer.parseInt(temp[0]);
			// The seconds go through BigDecimal so they are rounded to scale places, half up,
			// before becoming a float.
			float sec = new BigDecimal(Double.parseDouble(temp[1])).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
            // Minutes or seconds above 60 end the program; the hour count has no bound.
            if (min > 60 || sec > 60) {
                System.out.println("Time Format Error");
                System.out.println("The formats are [hh:mm:ss], [mm:ss], or the total seconds.");
                System.exit(1);
            }
            time =  (float) min * 60 + sec;
        } else if (temp.length == 3) {
            int hr = Integer.parseInt(temp[0]);
            int min = Integer.parseInt(temp[1]);  
            float sec = new BigDecimal(Double.parseDouble(temp[2])).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
            if (min > 60 || sec > 60) {
                System.out.println("Time Format Error");
                System.out.println("The formats are [hh:mm:ss], [mm:ss], or the total seconds.");
                System.exit(1);
            }
            time = (float) hr * 60 * 60 + (float) min * 60 + sec;
        } else {
            // Any other number of colon parts ends the program with status 1.
            System.out.println("The formats are [hh:mm:ss], [mm:ss], or the total seconds.");
            System.exit(1);
        }
        return time;
    }

    /**
     * Subtracted from every duration, so a span from 1 to 3 seconds becomes 1.9999, and equal
     * start and end times give a negative span that checkTheDuration rejects.
     */
    static float drop = 0.0001f;
    /**
     * Ends the program with status 1 when the value is negative. Callers pass the clip length and,
     * outside the GIST paths, also the time left in the input after the clip, so a clip running
     * past the data is stopped before any cut.
     */
    static void checkTheDuration(float f) {
        if (f < 0) {
            System.out.println();
            System.out.println("Invalid Time Instruction. Time span is over the input sound data.");
            System.exit(1); 
        }
    } 

	//batch file version F
    static void spliter(String fileName) {
        // Reads every line of the batch file into a GistList before processing any of them, so a
        // malformed line ends the program before any output is written.
        try {
            File file = new File(fileName);
            Scanner sc = new Scanner(file);
			ArrayList<GistList> lines = new ArrayList<GistList>();
            while (sc.hasNextLine()) {
				String presentLine =	sc.nextLine();
				// Fields are split on commas. A field with more than two colon parts, an hh:mm:ss
				// time, starts a time pair whose end is the next field, while any other field,
				// including plain seconds or mm:ss, is a name. For example
				// "in.wav,0:00:01,0:00:03" yields name in.wav, then time 0:00:01 to 0:00:03.
				String[] temp = presentLine.split(",");
				GistList line = new GistList();
				for (int i = 0; i<temp.length; i++) {
					if (temp[i].split(":").length > 2) {
						// A start time in the last field has no end, so the line is rejected.
						if (i + 1 < temp.length) {
							String tmp1 = temp[i];
							String tmp2 = temp[++i];
							GistU u = new GistU("time", tmp1, tmp2);
							line.add(u);
						} else {
							System.out.println("invalid format in a batch file");
							System.out.println(presentLine);
							System.exit(1);
						}
				    } else {
						GistU u = new GistU("name", temp[i]);
						line.add(u);
					}
				}
				lines.add(line);
			}
			// The counter runs across all lines, so automatic names are numbered 000, 001 and
			// onward through the whole batch; ff and tempFileName keep their values from the last
			// loaded input.
			int counterForFileName = 0;
            String tempFileName = "";
            AudioFileFormat ff = null;
            for (int i=0; i<lines.size(); i++) {
				GistList gl = lines.get(i);
		        // soundData is reset for each line and is filled only when that line's first field
		        // is a name.
		        byte[] soundData = null;
				for(int j=0; j<gl.size(); j++) {
		        	Sclipter sclp = new Sclipter();
					if (gl.get(j).type == "time") {
					    float start = converter(gl.get(j).start);
				        float end = converter(gl.get(j).end);
				        float duration = end - start - drop;
				        checkTheDuration(duration);
						// Each time pair cuts from the current soundData, which after the first
						// pair is the previous clip. Later pairs on a line are therefore relative
						// to the earlier clip: in.wav,0:00:10,0:00:20,0:00:02,0:00:04 ends with
						// about seconds 12 to 14 of the input.
						sclp.setup(soundData, ff, start, duration);
						sclp.mainWork(0);
						soundData = sclp.getSound();
				        // A time pair in the last field writes the result under the input name
				        // without .wav, an underscore and the three-digit counter, such as
				        // in_000.wav.
				        if(j == gl.size() -1) {
                            String finalOutputFileName = tempFileName +"_"+String.format("%03d", counterForFileName)+".wav";
                            Sclipter.writeSoundData(soundData, ff, finalOutputFileName);
                            counterForFileName++;
	        		 	}
					} else if (gl.get(j).type == "name") {
						// The first field names the input: its format is kept for later writes,
						// and all of its data is read into memory.
						if (j==0) {
						    tempFileName = gl.get(j).name.replace(".wav","");
                            ff = AudioSystem.getAudioFileFormat(new File(gl.get(j).name));
                            AudioFormat af = ff.getFormat();
                            AudioInputStream inAis = AudioSystem.getAudioInputStream(new File(gl.get(j).name));
                            // The byte count is frame size times frame count; 4-byte frames times
                            // 441000 frames gives 1764000 bytes.
                            int size = (int) Math.ceil(af.getFrameSize() * inAis.getFrameLength());
                            soundData = new byte[size];
                            inAis.read(soundData);  
                                              
                            System.out.println("Source File: " + gl.get(j).name);
                            System.out.println("Sample/Frame Rate: " + af.getSampleRate());
                            System.out.println("Frame Size: " + af.getFrameSize());
                            System.out.println("Input Frame Length: " +  inAis.getFrameLength());
                            System.out.println("Input File Frame Size:  " + size);
                            inAis.close();
		        		} else {
		        			// A name after the first field writes the current data, either the
		        			// whole input or the latest clip, to that file.
		        			Sclipter.writeSoundData(soundData, ff, gl.get(j).name);
						}
					}
				}
				System.out.println("----");
			}          
        } catch(Exception e) {
           // Any exception while reading, cutting or writing prints its trace and ends the program
           // with status 1.
           e.printStackTrace();
            System.out.println("Batch File Error(spliterS)");
            System.exit(1);
        }
	} 

    /**
     * Cuts regions listed in a batch file from one shared input that is read once up front. op
     * selects the list format: a for GIST lines, p for labelled interval blocks, e for XML time
     * slots and annotations, and s, c or o for line-based region tables handled by the shared loop
     * at the end. Each format branch returns after its loop, so only one branch runs.
     */
    static void spliter(String inFileName, String fileName, String op) {
        try {
            File inFile = new File(inFileName);
            File file = new File(fileName);
            AudioFileFormat ff = AudioSystem.getAudioFileFormat(inFile);
            AudioInputStream inAis = AudioSystem.getAudioInputStream(inFile);
            AudioFormat af = ff.getFormat();
            // Same sizing as the batch-file path; every region is cut from this one buffer.
            int size = (int) Math.ceil(af.getFrameSize() * inAis.getFrameLength());
            byte[] soundData = new  byte[size];
            inAis.read(soundData);
            System.out.println("Source File: " + inFileName);
            System.out.println("Sample/Frame Rate: " + af.getSampleRate());
            System.out.println("Frame Size: " + af.getFrameSize());
            System.out.println("Input Frame Length: " +  inAis.getFrameLength());
            System.out.println("Input File Frame Size:  " + size);
            System.out.println("------------");
            Scanner sc = new Scanner(file);
	//for GIST
	if (op.equals("a")) {
	         // Parses all lines as in the batch-file path, but here every field is a name or a
	         // time pair applied to the shared input.
	         ArrayList<GistList> lines = new ArrayList<GistList>();
             while (sc.hasNextLine()) {
				String presentLine = sc.nextLine();
				String[] temp = presentLine.split(",");
				GistList line = new GistList();
				for (int i = 0; i<temp.length; i++) {
					if (temp[i].split(":").length > 2) {
						if (i + 1 < temp.length) {
							String tmp1 = temp[i];
							String tmp2 = temp[++i];
							GistU u = new GistU("time", tmp1, tmp2);
							line.add(u);
						} else {
							System.out.println("invalid format");
							System.out.println(presentLine);
							System.exit(1);
						}
				    } else {
						GistU u = new GistU("name", temp[i]);
						line.add(u);
					}
				}
				lines.add(line);
			}
			int counterForFileName = 0;
                        // Automatic names come from the shared input's name, so talk.wav gives
                        // talk_000.wav, talk_001.wav and so on.
                        String tempFileName = inFileName.replace(".wav","");
            for (int i=0; i<lines.size(); i++) {
				GistList gl = lines.get(i);
                // Each line starts again from the whole input, while pairs within a line narrow
                // the previous clip as in the batch-file path.
                byte[] tempSoundData = soundData;
				for(int j=0; j<gl.size(); j++) {
		        	Sclipter sclp = new Sclipter();
					if (gl.get(j).type == "time") {
					    float start = converter(gl.get(j).start);
				        float end = converter(gl.get(j).end);
				        float duration = end - start - drop;
				        checkTheDuration(duration);
						sclp.setup(tempSoundData, ff, start, duration);
						sclp.mainWork(0);
						tempSoundData = sclp.getSound();
				        if(j == gl.size() -1) {
                                        String finalOutputFileName = tempFileName +"_"+String.format("%03d", counterForFileName)+".wav";
		        	      	     Sclipter.writeSoundData(tempSoundData, ff, finalOutputFileName);
		        	      	   counterForFileName++;
	        		 	}
					} else if (gl.get(j).type == "name") {
                        // A name field writes what the line holds so far, so a name before any
                        // time pair copies the whole input.
                        Sclipter.writeSoundData(tempSoundData, ff, gl.get(j).name);
					}
				}
				System.out.println("----");
			}
			return;
        }
	//for Praat            
        if (op.equals("p")) {
        // Counts interval headers, including those later skipped for an empty label, and is used
        // only to detect a file with none.
        int counter = 0; 
        while (sc.hasNext()){
                String line = sc.nextLine();
                // A line of optional spaces followed by "intervals [" is a header, and the next
                // three lines must be its xmin, xmax and text lines, in that order.
                if (!line.matches("\\s*?intervals\\s\\[.*")){
                } else {
                    counter++;
                    String xmin = sc.nextLine();
                    String xmax = sc.nextLine();
                    String text = sc.nextLine();
                    // All whitespace is removed, so a label such as "a b" becomes "ab" in the
                    // output name.
                    xmin = xmin.replaceAll("\\s", "");
                    xmax = xmax.replaceAll("\\s", "");
                    text = text.replaceAll("\\s", "");

                    xmin = xmin.replaceAll("xmin=", "");
                    xmax = xmax.replaceAll("xmax=", "");
                    // Only what sits between the quotes of the text line is kept, and an empty
                    // label skips the interval without output.
                    text = text.replaceAll("text=\"(.*)\"", "$1");

                    if (text.isEmpty()) continue;

                    float start = converter(xmin);
                    float end = converter(xmax);
			        float duration = end - start - drop;
                    checkTheDuration(duration);
                    // The output is named after the input without .wav, then a dot, the label and
                    // .wav, so label a on talk.wav gives talk.a.wav.
                    String headInFile = inFileName.replace(".wav","");
                    String outFileName = headInFile + "." + text + ".wav";
       	            System.out.println("Output File: " + outFileName);
		            // Input length in seconds is frame count over sample rate; subtracting start
		            // and clip length checks that the clip ends inside the data.
		            float fileDuration = (inAis.getFrameLength() / af.getSampleRate());
                    checkTheDuration((fileDuration - start - duration));
                    new Sclipter(soundData, ff, start, duration, outFileName);
                }
            }
            if (counter == 0) {
                System.out.println("This file may not be made by Praat.");
                System.exit(1);
            }
            return;
        }
        //for ELAN
        if (op.equals("e")) {
            // Slot ids map to their time values, and each annotation becomes a "start,end,id"
            // string.
            HashMap<String, String> time = new HashMap<String, String>();
            ArrayList<String> unit = new ArrayList<String>(); 
            String regTime = ".*?TIME_SLOT TIME_SLOT_ID=\"(.*?)\" TIME_VALUE=\"(.*?)\".*";
            Pattern pTime = Pattern.compile(regTime);
            String regUnit = ".*?ALIGNABLE_ANNOTATION ANNOTATION_ID=\"(.*?)\" TIME_SLOT_REF1=\"(.*?)\" TIME_SLOT_REF2=\"(.*?)\".*?";
            Pattern pUnit = Pattern.compile(regUnit);

//-----reading
            while(sc.hasNext()) {
                String line = sc.nextLine();
                Matcher mTime = pTime.matcher(line);
                Matcher mUnit = pUnit.matcher(line);
                // A line may match both patterns; the slot is stored before the annotation is
                // looked up.
                if (mTime.find()) {
                    time.put(mTime.group(1), mTime.group(2));
                } 
                if (mUnit.find()) {
                    // Slots must appear before the annotations that use them, and an annotation
                    // whose slot is not yet known is dropped.
                    String start = time.get(mUnit.group(2));
                    String end = time.get(mUnit.group(3));
                    if (start != null && end != null) {
                        unit.add(start + "," + end + "," + mUnit.group(1));
                    }
                }
            }

            if(unit.size() == 0) {
                System.out.println("This file may not be made by ELAN.");
                System.exit(1);
            }
//-----writing
            for(int i=0; i<unit.size(); i++) {
                String[] token = unit.get(i).split(",");
                float start = converter(token[0]);
                float end = converter(token[1]);
                    // Slot values are milliseconds, so 1500 becomes 1.5 seconds.
                    start = start/1000;
                    end = end/1000;

			float duration = end - start - drop;
                checkTheDuration(duration);
    
                String headInFile = inFileName.replace(".wav","");
                // The annotation id, not its text, names the output, such as talk.a1.wav.
                String outFileName = headInFile + "." + token[2] + ".wav";
                System.out.println("Output File: " + outFileName);
                float fileDuration = (inAis.getFrameLength() / af.getSampleRate());
                checkTheDuration((fileDuration - start - duration));
                new Sclipter(soundData, ff, start, duration, outFileName);
            }
            return;
        }
            // The remaining ops s, c and o read one region per line; the two table marker lines
            // are skipped and every other line is counted.
            String temp;
            int counter = 0;
            while (sc.hasNext()) {
                temp = sc.nextLine();
                if ( temp.equals("start_region_table") || temp.equals("end_region_table") ) {
                } else {
                    counter++;
                    String[] token = new String[2];
                    // The s and c forms split on single spaces, and o splits on tabs and keeps
                    // an empty last label. Start and end come first.
                    if (op.equals("s")) {
                        token = temp.split(" ");
                    } else if (op.equals("c")) {
                        token = temp.split(" ");
                    } else if (op.equals("o")) {
                        token = temp.split("\\t", -1);
                    }
                    // A line with fewer than two fields, an empty line included, ends the program.
                    if (token.length < 2) {
                        System.out.println("This file may have problems.");
                        System.exit(1);
                    }
                    float start = converter(token[0]);
                    float end = converter(token[1]);
			        float duration = end - start - drop;
                    checkTheDuration(duration);
                    String headInFile = inFileName.replace(".wav","");
                    String outFileName = "";
                    // c names outputs by the data-line count starting at 001, so the third region
                    // of talk.wav becomes talk_003.wav; s and o use the third field instead, as in
                    // talk_intro.wav.
                    if (op.equals("a") || op.equals("c")) {
                        String counterName = String.format("%03d", counter);
                        outFileName = headInFile + "_" + counterName + ".wav";
                    } else if (op.equals("s") || op.equals("o")) {
                        outFileName = headInFile + "_" + token[2] + ".wav";
                    }
                    System.out.println("Output File: " + outFileName);
		            float fileDuration = (inAis.getFrameLength() / af.getSampleRate());
                    checkTheDuration((fileDuration - start - duration));
                    // The five-argument Sclipter both cuts the region and writes the file.
                    new Sclipter(soundData, ff, start, duration, outFileName);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println("File Error(spliterSSS)");
            System.exit(1);
        }
    }

//---- inline version
    static void spliter(String inFileName, String startTime, String endTime, String outFileName) {
        // Cuts one region given on the command line. It reads the input, converts both times,
        // checks the clip length and that the clip ends within the data, then cuts and writes it.
        try {
            File inFile = new File(inFileName);
            AudioFileFormat ff = AudioSystem.getAudioFileFormat(inFile);
            AudioInputStream inAis = AudioSystem.getAudioInputStream(inFile);
            AudioFormat af = ff.getFormat();
            int size = (int) Math.ceil(af.getFrameSize() * inAis.getFrameLength());
            byte[] soundData = new  byte[size];
            inAis.read(soundData);
            System.out.println("Source File: " + inFileName);
            System.out.println("Sample/Frame Rate: " + af.getSampleRate());
            System.out.println("Frame Size: " + af.getFrameSize());
            System.out.println("Input Frame Length: " +  inAis.getFrameLength());
            System.out.println("Input File Frame Size:  " + size);
            System.out.println("------------");
            float start = converter(startTime);
            float end = converter(endTime);
            float duration = end - start - drop;
            checkTheDuration(duration);

            System.out.println("Output File: " + outFileName);
	        float fileDuration = (inAis.getFrameLength() / af.getSampleRate());
            checkTheDuration((fileDuration - start - duration));
            new Sclipter(soundData, ff, start, duration, outFileName);
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println("File Error(spliterSSSS for inline version)");
            System.exit(1);
        }
    }
}
