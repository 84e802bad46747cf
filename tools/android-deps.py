#!/usr/bin/env python3
"""Compute the full, flat, Gradle-style dependency closure of Android libraries
(AARs and jars) and print it as Maven <dependency> elements.

Why: AndroidX/Material POMs are not usable by Maven's own resolver (AAR deps
declared without <type>aar</type>, strict [x] ranges that conflict, Kotlin
Multiplatform roots that redirect to -android artifacts only in Gradle module
metadata). This script reads the Gradle module metadata (.module files, fetched
with mvn from the configured repository) the way Gradle does: picks the
Android/JVM runtime variant, follows 'available-at', applies dependency
constraints, and selects the highest requested version of each module.

Usage: tools/android-deps.py [--pom pom.xml] [--scope compile] g:a:v [g:a:v ...]
  or:  tools/android-deps.py --pom pom.xml $(cat tools/roots-main.txt)
With --pom, the lines between '<!-- BEGIN generated' and '<!-- END generated' in that
pom are replaced; without it the snippet goes to stdout.
Each printed dependency has <exclusions><exclusion>*:*</exclusion></exclusions>
so Maven takes the list as-is, with no transitive resolution of its own.
"""
import json, os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
MVN = os.environ.get("MVN", "mvn")


def path_of(g, a, v, ext):
    return os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.{ext}")


def fetch(coords, ext):
    """Resolve g:a:v with the given extension ('pom' or 'module') in one mvn run."""
    todo = [c for c in coords if not os.path.exists(path_of(*c, ext))]
    if not todo:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{ext}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in todo)
    pom = ("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
           "<groupId>tmp</groupId><artifactId>fetch</artifactId><version>1</version>"
           f"<packaging>pom</packaging><dependencies>{deps}</dependencies></project>")
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, "pom.xml"), "w").write(pom)
        r = subprocess.run([MVN, "-B", "-q", "-f", os.path.join(d, "pom.xml"),
                            "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"],
                           stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        if r.returncode != 0:
            # drop the ones that the repository does not have and retry the rest
            missing = set()
            for m in re.finditer(r"([\w.\-]+):([\w.\-]+):" + ext + r":([\w.\-]+)", r.stdout):
                missing.add((m.group(1), m.group(2), m.group(3)))
            rest = [c for c in todo if c not in missing]
            for c in missing & set(todo):
                sys.stderr.write(f"warn: not served: {':'.join(c)}.{ext}\n")
            if missing & set(todo) and rest:
                fetch(rest, ext)
            elif not missing & set(todo):
                sys.stderr.write(r.stdout[-3000:])


def vkey(v):
    """Gradle-ish version ordering: numeric parts compare numerically; a qualifier
    (alpha/beta/rc/...) sorts below the plain release."""
    parts = re.split(r"[.\-+]", v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), 0))
        else:
            m = re.match(r"([a-zA-Z]+)(\d*)", p)
            rank = {"dev": 0, "alpha": 1, "a": 1, "beta": 2, "b": 2, "milestone": 3, "m": 3, "rc": 4, "cr": 4,
                    "snapshot": 5, "final": 7, "ga": 7, "release": 7}.get(m.group(1).lower() if m else p, 6) if m else 6
            out.append((1 if rank < 7 else 2, rank, int(m.group(2)) if m and m.group(2) else 0))
    out.append((1.5, 0, 0))  # end marker: "1.0" > "1.0-alpha" but < "1.0.1"
    return out


def clean_version(v):
    if v is None:
        return None
    v = v.strip()
    m = re.fullmatch(r"\[([^,\]]+)\]", v)
    if m:
        return m.group(1)
    m = re.fullmatch(r"[\[(]([^,]*),([^\])]*)[\])]", v)
    if m:
        return m.group(1) or m.group(2)
    return v


module_cache = {}


def load(g, a, v):
    """Returns dict: kind ('redirect', 'lib'), file ext, deps [(g,a,ver)], constraints [(g,a,ver)]."""
    key = (g, a, v)
    if key in module_cache:
        return module_cache[key]
    pom_path = path_of(g, a, v, "pom")
    if not os.path.exists(pom_path):
        fetch([key], "pom")
    pom_text = open(pom_path).read() if os.path.exists(pom_path) else ""
    res = None
    if "published-with-gradle-metadata" in pom_text:
        mp = path_of(g, a, v, "module")
        if not os.path.exists(mp):
            fetch([key], "module")
        if os.path.exists(mp):
            res = from_module(json.load(open(mp)), g, a, v)
    if res is None:
        res = from_pom(pom_text, g, a, v)
    module_cache[key] = res
    return res


def score_variant(var):
    at = var.get("attributes", {})
    if at.get("org.gradle.usage") != "java-runtime":
        return None
    if at.get("org.gradle.category", "library") != "library":
        return None
    if at.get("org.gradle.docstype") or at.get("org.gradle.libraryelements") in ("classes", "resources"):
        return None
    plat = at.get("org.jetbrains.kotlin.platform.type")
    env = at.get("org.gradle.jvm.environment")
    s = {"androidJvm": 3, "jvm": 2, None: 1}.get(plat)
    if s is None:
        return None
    if env == "android":
        s += 0.5
    if "stubs" in var.get("name", "").lower():
        return None
    return s


def dep_list(lst):
    out = []
    for d in lst or []:
        ver = d.get("version", {})
        vv = ver.get("strictly") or ver.get("requires") or ver.get("prefer")
        if not vv:
            continue
        out.append((d["group"], d["module"], clean_version(vv), d.get("attributes", {}).get("org.gradle.category")))
    return out


def from_module(m, g, a, v):
    best, bs = None, -1
    for var in m.get("variants", []):
        s = score_variant(var)
        if s is not None and s > bs:
            best, bs = var, s
    if best is None:
        # platform (BOM) modules: only constraints
        for var in m.get("variants", []):
            if var.get("attributes", {}).get("org.gradle.category") in ("platform", "enforced-platform"):
                return {"ext": None, "deps": [], "constraints": [x[:3] for x in dep_list(var.get("dependencyConstraints"))],
                        "platforms": []}
        return {"ext": None, "deps": [], "constraints": [], "platforms": []}
    if "available-at" in best:
        t = best["available-at"]
        return {"ext": None, "deps": [(t["group"], t["module"], t["version"])], "constraints": [], "platforms": []}
    ext = None
    for f in best.get("files", []):
        if f["name"].endswith(".aar"):
            ext = "aar"
        elif f["name"].endswith(".jar") and ext is None:
            ext = "jar"
    deps, plats = [], []
    for gg, aa, vv, cat in dep_list(best.get("dependencies")):
        (plats if cat in ("platform", "enforced-platform") else deps).append((gg, aa, vv))
    return {"ext": ext, "deps": deps, "constraints": [x[:3] for x in dep_list(best.get("dependencyConstraints"))],
            "platforms": plats}


def from_pom(text, g, a, v):
    if not text:
        return {"ext": "jar", "deps": [], "constraints": [], "platforms": []}
    text = re.sub(r"\s(xmlns(:\w+)?|\w+:\w+)\s*=\s*\"[^\"]*\"", "", text)
    root = ET.fromstring(text.encode())
    props = {"project.version": v, "pom.version": v, "project.groupId": g}
    pe = root.find("properties")
    if pe is not None:
        for p in pe:
            props[p.tag] = (p.text or "").strip()

    def sub(s):
        return re.sub(r"\$\{([^}]+)\}", lambda mm: props.get(mm.group(1), mm.group(0)), s or "")
    packaging = (root.findtext("packaging") or "jar").strip()
    ext = "aar" if packaging == "aar" else ("jar" if packaging in ("jar", "bundle") else None)
    deps, plats = [], []
    managed = {}
    dm = root.find("dependencyManagement/dependencies")
    if dm is not None:
        for d in dm.findall("dependency"):
            managed[(sub(d.findtext("groupId")), sub(d.findtext("artifactId")))] = clean_version(sub(d.findtext("version")))
    de = root.find("dependencies")
    if de is not None:
        for d in de.findall("dependency"):
            scope = (d.findtext("scope") or "compile").strip()
            if scope not in ("compile", "runtime") or (d.findtext("optional") or "").strip() == "true":
                continue
            gg, aa = sub(d.findtext("groupId")), sub(d.findtext("artifactId"))
            vv = clean_version(sub(d.findtext("version"))) or managed.get((gg, aa))
            if not vv or "${" in vv:
                sys.stderr.write(f"warn: {g}:{a}:{v} -> {gg}:{aa} has no usable version ({vv})\n")
                continue
            deps.append((gg, aa, vv))
    return {"ext": ext, "deps": deps, "constraints": [], "platforms": plats}


def prefetch(coords):
    need = [tuple(c) for c in coords if tuple(c) not in module_cache]
    fetch(need, "pom")
    fetch([c for c in need if os.path.exists(path_of(*c, "pom")) and
           "published-with-gradle-metadata" in open(path_of(*c, "pom")).read()], "module")


def resolve(roots):
    requested = {}  # (g,a) -> set of versions requested by selected nodes (deps)
    for g, a, v in roots:
        requested.setdefault((g, a), set()).add(v)
    for _ in range(100):
        selected = {ga: max(vs, key=vkey) for ga, vs in requested.items()}
        new_req = {}
        constraints = {}
        for g, a, v in roots:
            new_req.setdefault((g, a), set()).add(v)
        # walk from roots through selected versions only, level by level, fetching each level in one mvn run
        seen, frontier = set(), [(g, a) for g, a, _ in roots]
        while frontier:
            level = []
            for ga in frontier:
                if ga in seen:
                    continue
                seen.add(ga)
                vs = new_req[ga] | ({selected[ga]} if ga in selected else set())
                level.append((ga[0], ga[1], max(vs, key=vkey)))
            prefetch(level)
            frontier = []
            for g, a, v in level:
                info = load(g, a, v)
                prefetch(info["platforms"])
                for pg, pa, pv in info["platforms"]:
                    for cg, ca, cv in load(pg, pa, pv)["constraints"]:
                        constraints.setdefault((cg, ca), set()).add(cv)
                for cg, ca, cv in info["constraints"]:
                    constraints.setdefault((cg, ca), set()).add(cv)
                for dg, da, dv in info["deps"]:
                    new_req.setdefault((dg, da), set()).add(dv)
                    frontier.append((dg, da))
        for ga, vs in constraints.items():
            if ga in new_req:
                new_req[ga] |= vs
        new_sel = {ga: max(vs, key=vkey) for ga, vs in new_req.items()}
        if new_sel == selected:
            return selected
        requested = new_req
    raise SystemExit("no fixpoint")


def main():
    args = sys.argv[1:]
    scope, pom = "compile", None
    while args and args[0].startswith("--"):
        if args[0] == "--scope":
            scope, args = args[1], args[2:]
        elif args[0] == "--pom":
            pom, args = args[1], args[2:]
        else:
            raise SystemExit(f"unknown option {args[0]}")
    roots = [tuple(x.split(":")) for x in args]
    sel = resolve(roots)
    rows = []
    for (g, a), v in sorted(sel.items()):
        if not os.path.exists(path_of(g, a, v, "pom")) and a.endswith("-android"):
            # a Kotlin-multiplatform module whose -android variant is not served: its -jvm variant has the same API
            fetch([(g, a[:-len("-android")] + "-jvm", v)], "pom")
            if os.path.exists(path_of(g, a[:-len("-android")] + "-jvm", v, "pom")):
                a = a[:-len("-android")] + "-jvm"
        if not os.path.exists(path_of(g, a, v, "pom")):
            sys.stderr.write(f"left out (not served): {g}:{a}:{v}\n")
            continue
        info = load(g, a, v)
        if info["ext"] is None:
            continue  # redirect (KMP root) or BOM: nothing to put on a class path
        rows.append((g, a, v, info["ext"]))
    n_aar = sum(1 for r in rows if r[3] == "aar")
    out = [f"    <!-- {len(rows)} artifacts, {n_aar} of them AARs; roots: {' '.join(args)} -->"]
    for g, a, v, ext in rows:
        t = "<type>aar</type>" if ext == "aar" else ""
        sc = "" if scope == "compile" else f"<scope>{scope}</scope>"
        out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}{sc}"
                   f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    text = "\n".join(out) + "\n"
    if pom is None:
        sys.stdout.write(text)
        return
    lines = open(pom).read().split("\n")
    b = next(i for i, l in enumerate(lines) if "<!-- BEGIN generated" in l)
    e = next(i for i, l in enumerate(lines) if "<!-- END generated" in l)
    lines[b + 1:e] = text.rstrip("\n").split("\n")
    open(pom, "w").write("\n".join(lines))
    sys.stderr.write(f"{pom}: {len(rows)} dependencies ({n_aar} AARs) written\n")


if __name__ == "__main__":
    main()
