#!/usr/bin/env bash
# Builds every file of src/main/java, ignoring excluded-sources.txt, in target-all/, and lists the compiler's
# errors: target-all/errors.txt (path:line:col message, paths relative to src/main/java) and
# target-all/errors-by-file.txt (error count per file). Kotlin is compiled first; javac's errors show once
# Kotlin compiles. Usage: tools/build-all.sh [extra mvn args]
set -uo pipefail
cd "$(dirname "$0")/.."
out=target-all
mkdir -p "$out"
MAVEN_OPTS="-Xss8m" mvn -B compile -Dexclude.file= -Dbuild.dir="$PWD/$out" "$@" > "$out/build.log" 2>&1
rc=$?
python3 - "$out" "$PWD" <<'PY'
import re, sys, collections
out, top = sys.argv[1], sys.argv[2]
mirror = top + "/" + out + "/src-main/"
errs = []
for line in open(out + "/build.log", errors="replace"):
    m = re.match(r"\[ERROR\] (?:file://)?(/\S+?\.(?:kt|java)):\[?(\d+)[:,](\d+)\]?:? (.*)", line.rstrip())
    if m:
        p = m.group(1).replace(mirror, "").replace(top + "/", "")
        errs.append(f"{p}:{m.group(2)}:{m.group(3)}: {m.group(4)}")
    r = re.match(r"(/\S+/res/\S+?):(\d+): error: (.*)", line.rstrip())
    if r:
        errs.append(f"{r.group(1).replace(top + '/', '')}:{r.group(2)}:0: {r.group(3)} (aapt: nothing compiles until this is mended)")
errs = list(dict.fromkeys(errs))
open(out + "/errors.txt", "w").write("\n".join(errs) + "\n")
c = collections.Counter(e.split(":")[0] for e in errs)
open(out + "/errors-by-file.txt", "w").write("".join(f"{n} {f}\n" for f, n in c.most_common()))
print(f"{len(errs)} errors in {len(c)} files -> {out}/errors.txt, {out}/errors-by-file.txt")
PY
exit $rc
