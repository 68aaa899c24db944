/*
 * Tests the checker end to end by starting Main from target/classes in a separate JVM whose
 * working folder is a per-test temporary directory, typing menu lines on its standard input and
 * asserting on the merged console text or on files left behind. The helpers build the layout it
 * reads: solution writes YOUR_FILES/Sol.java, task writes data/TASK/info.txt and numbered case
 * folders, and run drives the process. Each test writes files first, then calls run, then checks
 * the result. compareFile is the one method called in-process.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the checker as a user does, in its own JVM, in a temporary folder holding data/ and YOUR_FILES/.
 */
class CheckerTest {

	/**
	 * JUnit gives each test method a fresh empty folder, shared by every helper in that test.
	 */
	@TempDir
	Path dir;

	void write(String name, String text) throws Exception {
		Path file = dir.resolve(name);
		// Creating the parent folders lets paths like data/1-1/2/sysIn.txt be written in one call.
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	boolean exists(String name) {
		return Files.exists(dir.resolve(name));
	}

	/** Writes YOUR_FILES/Sol.java with the given main body. */
	void solution(String body) throws Exception {
		// The body runs inside main, whose arguments are named a, and java.nio.file is imported so
		// bodies can use Files, Paths and a.
		write("YOUR_FILES/Sol.java", "import java.nio.file.*;\npublic class Sol { public static void main(String[] a) throws Exception { "
				+ body + " } }\n");
	}

	/** Writes data/TASK/info.txt (the given sections, then NAMES Sol) and case K with sysIn "K" and answers[K-1]. */
	void task(String task, String sections, String... answers) throws Exception {
		// NAMES is appended directly, so each given section must end with a newline, e.g.
		// "TIME\n0.5\n" gives "TIME\n0.5\nNAMES\nSol\n".
		write("data/" + task + "/info.txt", sections + "NAMES\nSol\n");
		for (int k = 1; k <= answers.length; k++) {
			// Case k reads the number k, so DOUBLE must print 2 for case 1 and 4 for case 2.
			write("data/" + task + "/" + k + "/sysIn.txt", k + "\n");
			write("data/" + task + "/" + k + "/ansOut.txt", answers[k - 1]);
		}
	}

	/** Types the lines, then Enter for the closing prompt, and returns all the checker prints. */
	String run(String... lines) throws Exception {
		Files.createDirectories(dir.resolve("YOUR_FILES"));
		// The classpath is made absolute because the child's working folder is the temporary
		// directory, and UTF-8 is forced so the Korean messages decode correctly.
		Process p = new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-cp", new File("target/classes").getAbsolutePath(), "Main")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		try (OutputStream in = p.getOutputStream()) {
			// The extra empty line answers the closing Enter prompt; closing the stream then sends
			// end of input.
			in.write((String.join("\n", lines) + "\n\n").getBytes(UTF_8));
		}
		// Output is read to the end before waiting, with stderr merged, and the 60-second wait
		// fails the test with the captured text.
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
		return out;
	}

	static List<String> casesRun(String out) {
		List<String> cases = new ArrayList<>();
		// Collects the number of each case that started running, in order.
		Matcher m = Pattern.compile("테스트케이스 #(\\d+) 실행 중").matcher(out);
		while (m.find()) cases.add(m.group(1));
		return cases;
	}

	static final String DOUBLE = "System.out.println(Helper.twice(new java.util.Scanner(System.in).nextInt()));";

	@Test
	void checksAnAssignmentWithItsOwnJavaFiles() throws Exception {
		solution(DOUBLE);
		write("data/1-1/Helper.java", "public class Helper { static int twice(int n) { return 2 * n; } }\n");
		task("1-1", "", "2\n", "4");
		String out = run("1-1");
		// Splitting on "PASSED  " and subtracting one counts its occurrences; "2\n" against "2"
		// still passes, so a trailing newline is tolerated.
		assertEquals(2, out.split("PASSED  ").length - 1, out);
		assertTrue(out.contains("2개의 테스트케이스를 모두 통과하였습니다!"), out);
		// Helper.java is copied into YOUR_FILES for the run and removed afterwards.
		assertFalse(exists("YOUR_FILES/Helper.java"));

		// Case 2 now expects 5 while the program prints 4.
		task("1-1", "", "2", "5");
		out = run("1-1");
		assertTrue(out.matches("(?s).*PASSED.*FAILED.*1 / 2개의 테스트케이스를 통과하였습니다\\..*"), out);
	}

	@Test
	void runsOnlyTheCasesOfARange() throws Exception {
		solution("System.out.println(1);");
		task("1-1", "", "1", "1", "1", "1");
		// "3" runs one case, "-2" runs from the first up to 2, "3-" runs from 3 to the last, and
		// "2-3" is inclusive.
		assertEquals(List.of("3"), casesRun(run("1-1 3")));
		assertEquals(List.of("1", "2"), casesRun(run("1-1 -2")));
		assertEquals(List.of("3", "4"), casesRun(run("1-1 3-")));
		assertEquals(List.of("2", "3"), casesRun(run("1-1 2-3")));
	}

	@Test
	void passesInputFilesOutputFilesAndArguments() throws Exception {
		solution("Files.write(Paths.get(\"out.txt\"), Files.readAllBytes(Paths.get(\"q.txt\")));"
				+ " System.out.println(a.length + \":\" + String.join(\",\", a));");
		// Names split by "//" map in order to inFile1 and inFile2, so q.txt holds "yes"; out.txt
		// then matches outFile1 in case 1 only, and "a b" becomes two arguments.
		task("1-1", "INPUT\np.txt//q.txt\nOUTPUT\nout.txt\nARGUMENTS\na b\n", "2:a,b", "2:a,b");
		for (int k = 1; k <= 2; k++) {
			write("data/1-1/" + k + "/inFile1.txt", "no");
			write("data/1-1/" + k + "/inFile2.txt", "yes");
		}
		write("data/1-1/1/outFile1.txt", "yes");
		write("data/1-1/2/outFile1.txt", "no");
		String out = run("1-1");
		assertTrue(out.matches("(?s).*PASSED.*FAILED.*1 / 2개의.*"), out);

		// Without ARGUMENTS the program gets none and prints "0:".
		task("1-2", "INPUT\np.txt//q.txt\nOUTPUT\nout.txt\n", "0:");
		write("data/1-2/1/inFile2.txt", "yes");
		write("data/1-2/1/inFile1.txt", "no");
		write("data/1-2/1/outFile1.txt", "yes");
		out = run("1-2");
		assertTrue(out.contains("1개의 테스트케이스를 모두 통과하였습니다!"), out);
	}

	@Test
	void makeModeWritesAnswersFromTheProgram() throws Exception {
		solution("int n = new java.util.Scanner(System.in).nextInt(); Files.writeString(Paths.get(\"out.txt\"), \"o\" + n);"
				+ " System.out.println(2 * n);");
		task("1-1", "OUTPUT\nout.txt\n", "2");
		write("data/1-1/1/outFile1.txt", "o1");
		write("data/1-1/2/sysIn.txt", "2");
		// Case 1 has an answer and is checked, while case 2 has only sysIn and gets its answer and
		// output file written from the program.
		String out = run("makeMode", "2", "1-1");
		assertTrue(out.matches("(?s).*#1.*PASSED.*#2.*테스트케이스 제작 완료.*모든 테스트케이스를 제작하였습니다!.*"), out);
		// Trimmed because println adds a line separator.
		assertEquals("4", Files.readString(dir.resolve("data/1-1/2/ansOut.txt")).trim());
		assertEquals("o2", Files.readString(dir.resolve("data/1-1/2/outFile1.txt")));

		// Altering the made answer shows that after "disable makeMode" case 2 is checked again and
		// fails.
		Files.writeString(dir.resolve("data/1-1/2/ansOut.txt"), "5");
		out = run("makeMode", "2", "disable makeMode", "1-1");
		assertTrue(out.contains("1 / 2개의 테스트케이스를 통과하였습니다."), out);
	}

	@Test
	void stopsAProgramOverTheTimeLimit() throws Exception {
		solution("while (true) {}");
		task("1-1", "TIME\n0.5\n", "");
		assertTrue(run("1-1").contains("1번째 테스트케이스에서 시간제한(0.5초)를 초과하였습니다."));
		// setTimeLimit overrides the 0.5 seconds from the TIME section.
		assertTrue(run("setTimeLimit", "0.7", "1-1").contains("시간제한(0.7초)를 초과하였습니다."));
		task("1-1", "", "");
		// A program printing 20000 lines to stderr must still finish and pass.
		solution("for (int i = 0; i < 20000; i++) System.err.println(\"warning \" + i);");
		assertTrue(run("1-1").contains("1개의 테스트케이스를 모두 통과하였습니다!"));
	}

	@Test
	void debugNamesTheMismatch() throws Exception {
		solution("System.out.println(\"x\"); System.out.println(\"y\");");
		task("1-1", "", "x\nz\n");
		String out = run("debug", "1-1");
		assertTrue(out.contains("DEBUG: string mismatch on line #2\ns: y\nand\nans: z"), out);
	}

	@Test
	void skipCleanupKeepsTheGeneratedFiles() throws Exception {
		solution("Files.writeString(Paths.get(\"out.txt\"), \"o\");");
		task("1-1", "INPUT\nin.txt\nOUTPUT\nout.txt\n", "");
		write("data/1-1/1/inFile1.txt", "i");
		write("data/1-1/1/outFile1.txt", "o");
		// The copied input, the program's output file and the captured standard output of case 1.
		String[] made = {"YOUR_FILES/in.txt", "YOUR_FILES/out.txt", "data/1-1/1/sysOut.txt"};
		run("skipCleanup", "1-1");
		for (String f : made) assertTrue(exists(f), f);
		run("1-1");
		for (String f : made) assertFalse(exists(f), f);
		// enableCleanup, typed after skipCleanup, turns cleanup back on.
		run("skipCleanup", "enableCleanup", "1-1");
		for (String f : made) assertFalse(exists(f), f);
	}

	@Test
	void eraseOutputWritesOverOneLine() throws Exception {
		solution("");
		task("1-1", "", "");
		String out = run("eraseOutput", "1-1");
		// In eraseOutput mode carriage returns rewrite one console line instead of adding new
		// ones.
		assertTrue(out.contains("\r테스트케이스 #1 실행 중...\rPASSED  (걸린 시간: "), out);
		assertTrue(out.matches("(?s).*ms\\)\r1개의 테스트케이스를 모두 통과하였습니다!.*"), out);
	}

	@Test
	void answersHelpCreditsWrongEntriesAndExit() throws Exception {
		// "1-1 x" is in the wrong format, and exit ends the program before 9-9, so no closing
		// prompt appears.
		String out = run("help", "credits", "1-1 x", "exit", "9-9");
		assertTrue(out.contains("과제를 X-X 꼴로 입력하세요."), out);
		assertTrue(out.contains("홍길동, 2018/4/18"), out);
		assertTrue(out.contains("형식에 맞게 입력해 주세요."), out);
		assertFalse(out.contains("엔터를 누르면 종료합니다."), out);
	}

	@Test
	void reportsMissingDataCompileAndRuntimeErrors() throws Exception {
		assertTrue(run("9-9").contains("오류: 해당 과제의 데이터파일이 존재하지 않거나 손상되었습니다."));
		task("1-1", "", "");
		solution("int x = ;");
		assertTrue(run("1-1").contains("오류: Sol.java 파일의 컴파일 중 오류가 발생했습니다."));
		// A nonzero exit code counts as a runtime error for that case.
		solution("System.exit(3);");
		assertTrue(run("1-1").contains("1번째 테스트케이스에서 런타임 오류가 발생하였습니다."));
	}

	@Test
	void compareFileIgnoresLineEndingsOnly() throws Exception {
		write("a", "x\r\ny\r\n");
		write("b", "x\ny");
		write("c", "x\ny\nz");
		File a = dir.resolve("a").toFile(), b = dir.resolve("b").toFile(), c = dir.resolve("c").toFile();
		// CRLF against LF, with no final newline, compares equal, while an extra line differs in
		// either order.
		assertTrue(Main.compareFile(a, b));
		assertFalse(Main.compareFile(b, c));
		assertFalse(Main.compareFile(c, b));
		assertThrows(FileNotFoundException.class, () -> Main.compareFile(a, dir.resolve("none").toFile()));
	}
}
