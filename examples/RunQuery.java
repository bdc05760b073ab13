import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PipeRuntime;
import net.elsaza.pipes.util.SafeGson;
import net.elsaza.pipes.util.SinkAsMap;

/**
 * Runs the query given as argument on the events read from standard input (one JSON object per
 * line, flowed as one batch) and prints each row or event that comes out as one line of JSON.
 */
public class RunQuery {
    public static void main(String[] args) throws Exception {
        Gson gson = SafeGson.create();
        PipeRuntime runtime = new PipeRuntime();
        try {
            runtime.addOffline(args[0], new SinkAsMap() {
                @Override
                public void onMaps(List<Map<String, Object>> maps) {
                    for (Map<String, Object> map : maps)
                        System.out.println(gson.toJson(map));
                }
            });
        } catch (PipeException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        List<Object> events = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
            if (!line.isBlank()) events.add(gson.fromJson(line, Map.class));
        runtime.flowMany(events);
        runtime.flush();
        runtime.destroy();
    }
}
