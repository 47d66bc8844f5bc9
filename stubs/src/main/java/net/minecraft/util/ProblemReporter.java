// Stand-in for the server's net.minecraft.util.ProblemReporter: where problems of a save or load
// go; DISCARDING drops them.
package net.minecraft.util;

public interface ProblemReporter {

    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
