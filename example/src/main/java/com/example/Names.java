/*
 * Collects two fixed names in order and hands them to a Greeter, returning its greeting unchanged.
 */
package com.example;

import java.util.ArrayList;
import java.util.List;

public class Names {
    public String greetAll(Greeter greeter) {
        List<String> names = new ArrayList<>();
        names.add("ada");
        names.add("alan");
        return greeter.greet(names);
    }
}
