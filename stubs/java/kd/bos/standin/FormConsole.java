// The host stand-in's start: opens a form on a database file, plays commands from standard input.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;

public final class FormConsole {

  private FormConsole() {
  }

  /** formId databaseFile [key=value ...]: a value with commas becomes a list. */
  public static void main(String[] args) throws IOException {
    PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
    Map<String, Object> params = new HashMap<>();
    for (int i = 2; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      params.put(pair[0],
          pair[1].contains(",") ? new ArrayList<>(Arrays.asList(pair[1].split(","))) : pair[1]);
    }
    DataStore.load(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
    FormView view = FormView.open(args[0], params);
    int printed = print(out, view, 0);
    BufferedReader in =
        new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      line = line.trim();
      if ("quit".equals(line)) {
        return;
      }
      if (line.isEmpty()) {
        continue;
      }
      out.println("> " + line);
      String error = null;
      try {
        run(view, line, out);
      } catch (RuntimeException e) {
        error = e.getMessage() == null ? e.toString() : e.getMessage();
      }
      printed = print(out, view, printed);
      if (error != null) {
        out.println("[error] " + error);
      }
    }
  }

  private static int print(PrintStream out, FormView view, int printed) {
    for (; printed < view.getShown().size(); printed++) {
      out.println(view.getShown().get(printed));
    }
    return printed;
  }

  private static void run(FormView view, String line, PrintStream out) {
    String[] words = line.split("\\s+");
    switch (words[0]) {
      case "show":
        out.print("tree".equals(words[1]) ? view.printTree()
            : "state".equals(words[1]) ? view.printState() : view.printGrid(words[1]));
        break;
      case "click":
        view.clickItem(words[1]);
        break;
      case "op":
        view.doOperation(words[1]);
        break;
      case "row":
        view.rowClick(words[1], rows(words[2]));
        break;
      case "select":
        view.select(words[1], words.length > 2 ? rows(words[2]) : new int[0]);
        break;
      case "set":
        String[] cell = line.split("\\s+", 4);
        view.setCell(cell[1], Integer.parseInt(cell[2]), cell.length > 3 ? cell[3] : null);
        break;
      case "focus":
        view.focus(words[1], words[2], Integer.parseInt(words[3]));
        break;
      case "return":
        view.returnData(data(line.substring("return".length()).trim()));
        break;
      case "tree":
        view.treeClick(words[1]);
        break;
      case "link":
        view.linkClick(words[1], words[2], Integer.parseInt(words[3]));
        break;
      case "f7":
        List<DynamicObject> offered = view.f7(words[1], Integer.parseInt(words[2]));
        List<String> numbers = new ArrayList<>();
        if (offered != null) {
          offered.forEach(
              record -> numbers.add(FormView.text(record) + " (id " + record.getPkValue() + ")"));
        }
        out.println(offered == null ? "[f7] cancelled" : "[f7] offers " + numbers);
        break;
      case "close":
        view.close();
        break;
      default:
        throw new IllegalArgumentException("unknown command " + words[0]);
    }
  }

  private static int[] rows(String text) {
    return Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
  }

  // A JSON object becomes a Map, a JSON string a String; other text stays plain text.
  private static Object data(String text) {
    if (text.isEmpty()) {
      return null;
    }
    try {
      return new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
          .readValue(text, Object.class);
    } catch (IOException e) {
      return text;
    }
  }
}
