// The project's JNI library: runs Node.js in-process for NodeJNI.startNode.
#include <jni.h>
#include <node.h>

#include <cstdlib>
#include <string>
#include <vector>

extern "C" JNIEXPORT jint JNICALL
Java_com_garririx_terminal_NodeJNI_startNode(JNIEnv *env, jclass, jobjectArray arguments,
                                             jobjectArray environment) {
  // Each entry is "KEY=VALUE" and goes into the process environment that Node reads.
  jsize envCount = env->GetArrayLength(environment);
  for (jsize i = 0; i < envCount; i++) {
    jstring entry = (jstring) env->GetObjectArrayElement(environment, i);
    const char *chars = env->GetStringUTFChars(entry, nullptr);
    std::string pair(chars);
    env->ReleaseStringUTFChars(entry, chars);
    size_t equals = pair.find('=');
    if (equals != std::string::npos) {
      setenv(pair.substr(0, equals).c_str(), pair.substr(equals + 1).c_str(), 1);
    }
  }

  // Node wants all argv strings in one contiguous block.
  jsize argc = env->GetArrayLength(arguments);
  std::vector<std::string> strings;
  size_t size = 0;
  for (jsize i = 0; i < argc; i++) {
    jstring argument = (jstring) env->GetObjectArrayElement(arguments, i);
    const char *chars = env->GetStringUTFChars(argument, nullptr);
    strings.emplace_back(chars);
    env->ReleaseStringUTFChars(argument, chars);
    size += strings.back().size() + 1;
  }
  char *block = (char *) calloc(size, 1);
  std::vector<char *> argv;
  char *next = block;
  for (const std::string &s : strings) {
    s.copy(next, s.size());
    argv.push_back(next);
    next += s.size() + 1;
  }
  argv.push_back(nullptr);
  // Node keeps pointers into the block, so it is never freed.
  return node::Start(argc, argv.data());
}
