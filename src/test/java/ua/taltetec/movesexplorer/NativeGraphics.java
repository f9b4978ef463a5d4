package ua.taltetec.movesexplorer;

/** JUnit category of test classes in @GraphicsMode(NATIVE): surefire runs them in a JVM of their own (a JNI library binds to one sandbox). */
public interface NativeGraphics {
}
