/*
 * Registers a schema named sample at version 1 for a plain class, then writes one instance with
 * its date and duration fields through a schema-enabled io. It prints the text and reads it back.
 */
import com.d3x.core.json.JsonEngine;
import com.d3x.core.json.JsonIO;
import com.d3x.core.json.JsonSchema;

import java.time.Duration;
import java.time.LocalDate;

/**
 * Writes a domain object in its header/body envelope and reads it back.
 */
public class Example {

    static class Sample {
        String name;
        LocalDate dob;
        Duration timeout;
    }

    public static void main(String[] args) {
        JsonEngine engine = new JsonEngine().register(JsonSchema.of(Sample.class, "sample", 1));
        // With schema(true) the io writes and expects the envelope, so reading needs the schema
        // registered on this engine.
        JsonIO<Sample> io = engine.io(Sample.class).schema(true);

        Sample sample = new Sample();
        sample.name = "Jack";
        sample.dob = LocalDate.of(2016, 1, 2);
        sample.timeout = Duration.ofSeconds(30);

        String json = io.toString(sample);
        System.out.println(json);
        // Reading the printed text builds a new instance, whose fields are printed to show they
        // survived.
        Sample read = io.fromString(json);
        System.out.println("Read back: " + read.name + ", born " + read.dob + ", timeout " + read.timeout);
    }
}
