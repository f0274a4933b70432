/*
 * Launcher standing in for the platform's part in running a task: loads the rows of the data
 * files into the in-memory store, sets a request context with a user, runs the named task through
 * the scheduler stand-in with the key=value parameters, and prints the whole store as JSON in the
 * form it reads. Logs go to stderr.
 *
 * Usage: Launcher data.json [more.json ...] taskClassName [key=value ...]
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public final class Launcher {

    private static final long LAUNCHER_USER_ID = 1L;

    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        int index = 0;
        while (index < args.length && args[index].endsWith(".json")) {
            Store.load(new String(Files.readAllBytes(Paths.get(args[index++])), StandardCharsets.UTF_8));
        }
        if (index == 0 || index == args.length) {
            System.err.println("usage: Launcher data.json [more.json ...] taskClassName [key=value ...]");
            System.exit(2);
        }
        String taskClassName = args[index++];
        Map<String, Object> params = new HashMap<>();
        for (; index < args.length; index++) {
            String[] pair = args[index].split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            params.put(pair[0], value.matches("-?\\d{1,18}") ? (Object) Long.valueOf(value) : value);
        }
        RequestContext.set(new RequestContext(LAUNCHER_USER_ID, UUID.randomUUID().toString()));
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        JobForm.dispatch(new JobFormInfo(jobInfo), null);
        System.out.println(Store.toJson());
    }
}
