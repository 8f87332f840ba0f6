#!/usr/bin/env python3
"""Resolve Android library dependencies the way Gradle would and print a flat list of Maven
<dependency> entries, each with a *:* exclusion, for pom.xml between the markers
<!-- BEGIN android-deps ... -->  and  <!-- END android-deps -->.

Why: Maven cannot resolve this graph itself. Gradle-published POMs of AndroidX/Material/Firebase/Play
libraries name AAR-only artifacts without <type>aar</type> (Maven then asks for a .jar that does not exist:
"Could not find artifact androidx.appcompat:appcompat:jar:1.7.0"), and pin "atomic groups" with exact ranges
like [1.7.1] that Maven refuses to reconcile ("Could not resolve version conflict among [...]").

Rules: highest requested version wins (a trailing '!' in the input forces one); compile and runtime scopes;
a POM's own dependencyManagement entries act as constraints on modules already in the graph (this aligns the
lifecycle-*, activity-*, ... families); the type comes from the target's <packaging> (aar or jar), not from
the <type> of the reference; Kotlin-multiplatform roots (their POM just points at <artifact>-android or
-jvm) and packaging-pom artifacts (kotlin-stdlib-common 2.x) are left out; every library is listed before
the libraries it depends on (aapt overlay order). Entries only reachable from ':test' roots get test scope.

Usage:  python3 tools/android-deps.py android-deps.txt                      (print the block)
        python3 tools/android-deps.py android-deps.txt --write-pom pom.xml  (replace the block in pom.xml)
android-deps.txt: one group:artifact:version[!][:test] per line, '#' starts a comment.
POMs are downloaded with Maven itself (dependency:resolve of type-pom dependencies in a throw-away project)
into the local repository; a version that is not served stops the script with its name.
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

M2 = os.path.expanduser(os.environ.get('M2_REPO', '~/.m2/repository'))
WALK = re.compile(r'.')  # walk every group
NS = '{http://maven.apache.org/POM/4.0.0}'


def vkey(v):
    parts = []
    for p in re.split(r'[.\-]', v):
        if p.isdigit():
            parts.append((2, int(p), ''))
        else:
            q = p.lower()
            rank = 0 if re.match(r'(alpha|beta|rc|dev|eap|m)\d*', q) else 1
            parts.append((rank, 0, q))
    return parts


def pom_path(g, a, v):
    return os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom')


def fetch_poms(coords):
    """Download the POMs of coords (list of (g,a,v)) with Maven; return the set that failed."""
    todo = [c for c in coords if not os.path.isfile(pom_path(*c))]
    failed = set()
    while todo:
        deps = ''.join(
            f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
            f'<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
            f'</exclusion></exclusions></dependency>' for g, a, v in todo)
        d = tempfile.mkdtemp()
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>t</artifactId>'
                    f'<version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
        r = subprocess.run(['mvn', '-B', '-q', 'dependency:resolve'], cwd=d, capture_output=True, text=True)
        miss = set()
        for g, a, v in todo:
            if not os.path.isfile(pom_path(g, a, v)):
                miss.add((g, a, v))
        if r.returncode != 0 and not miss:
            sys.stderr.write(r.stdout[-3000:])
            raise SystemExit('maven failed')
        failed |= miss
        todo = []  # everything either downloaded or missing
    return failed


def text(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


def parse_pom(g, a, v):
    return parse_pom_full(g, a, v)[:3]


def parse_pom_full(g, a, v, _depth=0, props=None, managed=None):
    root = ET.parse(pom_path(g, a, v)).getroot()
    props = dict(props or {}); managed = dict(managed or {})
    par = root.find(NS + 'parent')
    if par is not None and not props and _depth < 6:
        pc = (text(par, 'groupId'), text(par, 'artifactId'), text(par, 'version'))
        if not os.path.isfile(pom_path(*pc)):
            fetch_poms([pc])
        if os.path.isfile(pom_path(*pc)):
            _, _, pm, pp = parse_pom_full(*pc, _depth=_depth + 1)
            managed.update(pm); props.update(pp)
    props.update({'project.version': v, 'pom.version': v, 'version': v, 'project.groupId': g})
    pe = root.find(NS + 'properties')
    if pe is not None:
        for p in pe:
            props[p.tag.replace(NS, '')] = (p.text or '').strip()

    def sub(s):
        if s is None:
            return None
        for _ in range(5):
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
        return s
    packaging = text(root, 'packaging') or 'jar'
    dm = root.find(NS + 'dependencyManagement')
    own_managed = {}
    if dm is not None:
        for d in dm.iter(NS + 'dependency'):
            if text(d, 'scope') == 'import':
                continue
            dv = sub(text(d, 'version'))
            if dv:
                own_managed[(sub(text(d, 'groupId')), sub(text(d, 'artifactId')))] = dv
    managed.update(own_managed)
    deps = []
    ds = root.find(NS + 'dependencies')
    if ds is not None:
        for d in ds.findall(NS + 'dependency'):
            scope = text(d, 'scope') or 'compile'
            if scope not in ('compile', 'runtime') or text(d, 'optional') == 'true':
                continue
            dg, da = sub(text(d, 'groupId')), sub(text(d, 'artifactId'))
            dv = sub(text(d, 'version')) or managed.get((dg, da))
            if not dv or '${' in dv:
                sys.stderr.write(f'warning: no version for {dg}:{da} in {g}:{a}:{v}\n')
                continue
            m = re.match(r'^[\[(]([^,\])]*)', dv)  # [1.7.1] or [1.0,2.0) -> lower bound
            if m:
                dv = m.group(1)
            deps.append((dg, da, dv))
    # constraints (Gradle "align the family") = this POM's own dependencyManagement only
    return packaging, deps, own_managed, props


def main():
    args = sys.argv[1:]
    write_pom = None
    if '--write-pom' in args:
        i = args.index('--write-pom'); write_pom = args[i + 1]; del args[i:i + 2]
    rootreq, forced, testroots = {}, {}, set()
    for line in open(args[0]):
        line = line.split('#')[0].strip()
        if not line:
            continue
        parts = line.split(':')
        g, a, v = parts[0], parts[1], parts[2]
        if len(parts) > 3 and parts[3] == 'test':
            testroots.add((g, a))
        if v.endswith('!'):
            v = v[:-1]
            forced[(g, a)] = v
        rootreq[(g, a)] = v
    poms, missing = {}, set()
    selected = {}
    for _ in range(50):
        # gather requests from the graph reachable with the current selection
        requests = {ga: {v} for ga, v in rootreq.items()}
        reach, stack, cons = set(), list(rootreq), {}
        while stack:
            ga = stack.pop()
            if ga in reach:
                continue
            reach.add(ga)
            if not WALK.match(ga[0]):
                continue
            v = forced.get(ga) or selected.get(ga) or max(requests[ga], key=vkey)
            key = (ga[0], ga[1], v)
            if key in missing or key not in poms:
                continue
            packaging, deps, managed = poms[key]
            for dg, da, dv in deps:
                requests.setdefault((dg, da), set()).add(dv)
                stack.append((dg, da))
            for mga, mv in managed.items():
                cons.setdefault(mga, set()).add(mv)
        for ga, vs in cons.items():  # constraints only for modules in the graph
            if ga in reach:
                requests[ga] |= vs
        new = {}
        for ga in reach:
            new[ga] = forced.get(ga) or max(requests[ga], key=vkey)
        need = [(g, a, v) for (g, a), v in new.items() if WALK.match(g) and (g, a, v) not in poms and (g, a, v) not in missing]
        if need:
            missing |= fetch_poms(need)
            for c in need:
                if c not in missing:
                    poms[c] = parse_pom(*c)
        if new == selected and not need:
            break
        selected = new
    # modules reachable from non-test roots get compile scope, the rest test scope
    main, stack = set(), [ga for ga in rootreq if ga not in testroots]
    while stack:
        ga = stack.pop()
        if ga in main or ga not in selected:
            continue
        main.add(ga)
        key = (ga[0], ga[1], selected[ga])
        if WALK.match(ga[0]) and key in poms:
            stack.extend((dg, da) for dg, da, dv in poms[key][1])
    # order: every library before the libraries it depends on (material before appcompat before core), so
    # that the aapt overlays (-S in this order, first wins) let a library override its dependencies, as AGP does
    order, seen = [], set()

    def visit(ga):
        if ga in seen or ga not in selected:
            return
        seen.add(ga)
        key = (ga[0], ga[1], selected[ga])
        if key in poms:
            for dg, da, dv in sorted(poms[key][1]):
                visit((dg, da))
        order.append(ga)
    for ga in sorted(selected):
        visit(ga)
    order.reverse()
    notserved = [f'{g}:{a}:{selected[(g, a)]}' for (g, a) in order if (g, a, selected[(g, a)]) in missing]
    if notserved:
        raise SystemExit('not served (pick other versions in the input file): ' + ', '.join(notserved))
    out = []
    for (g, a) in order:
        v = selected[(g, a)]
        scope = '' if (g, a) in main else '<scope>test</scope>'
        if WALK.match(g):
            packaging, deps, _ = poms[(g, a, v)]
            # Kotlin-multiplatform roots only redirect to -android/-jvm artifacts: skip them
            if any(dg == g and da in (a + '-android', a + '-jvm') for dg, da, dv in deps):
                continue
            if packaging == 'pom':   # e.g. kotlin-stdlib-common 2.x: no classes of its own
                continue
            t = 'aar' if packaging == 'aar' else 'jar'
            out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                       + (f'<type>{t}</type>' if t == 'aar' else '') + scope
                       + '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
        else:
            out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{scope}</dependency>')
    block = '\n'.join(out)
    if write_pom:
        s = open(write_pom).read()
        s, n = re.subn(r'(<!-- BEGIN android-deps[^\n]*\n)(.*?)([ \t]*<!-- END android-deps -->)',
                       lambda m: m.group(1) + block + '\n' + m.group(3), s, flags=re.S)
        if n != 1:
            raise SystemExit('markers <!-- BEGIN android-deps ... --> / <!-- END android-deps --> not found in ' + write_pom)
        open(write_pom, 'w').write(s)
        sys.stderr.write(f'{len(out)} dependencies written to {write_pom}\n')
    else:
        print(block)


if __name__ == '__main__':
    main()
