/*
 * Builds one greeting: "Hello, " followed by the names joined with commas.
 */
package com.example;

import java.util.List;

public class Greeter {
    public String greet(List<String> names) {
        return "Hello, " + String.join(", ", names);
    }
}
