#!/usr/bin/env bash
# Runs start.sh with the test realm and checks both jobs.
cd "$(dirname "$0")"
mkdir -p target
setsid ./start.sh -Dkeycloak.import="$PWD/src/test/resources/test-realm.json" > target/server.log 2>&1 &
server=$!
trap 'kill -- -$server; while kill -0 -- -$server 2>/dev/null; do sleep 1; done' EXIT
for i in $(seq 600); do
	curl -sf http://127.0.0.1:8080/auth/realms/test > /dev/null && break
	kill -0 $server 2>/dev/null || { tail -20 target/server.log; exit 1; }
	sleep 1
done
passed=0 failed=0
post() {
	curl -s http://127.0.0.1:8080/auth/realms/test/extended-token -d client_id=app -d client_secret=secret "$@"
}
# prints the token's lifetime, rounded to ten seconds, and its claims
token() {
	post "$@" | python3 -c '
import base64, json, sys
answer = json.load(sys.stdin)
token = json.loads(base64.urlsafe_b64decode(answer["access_token"].split(".")[1] + "=="))
print(round((token["exp"] - token["iat"]) / 10) * 10, token.get("foo"), token.get("secret"))'
}
check() {
	if [ "$2" = "$3" ]; then passed=$((passed + 1)); else failed=$((failed + 1)); echo "FAIL $1: '$2', expected '$3'"; fi
}
password="-d grant_type=password -d username=alice -d password=alice"
check "expiration_time" "$(token $password -d expiration_time=3600)" "3600 None None"
check "expiration_time capped" "$(token $password -d expiration_time=99999)" "36000 None None"
check "realm default" "$(token $password)" "300 None None"
subject=$(post $password | python3 -c 'import json, sys; print(json.load(sys.stdin)["access_token"])')
exchange="-d grant_type=urn:ietf:params:oauth:grant-type:token-exchange -d subject_token=$subject"
check "exchange keeps parameters" "$(token $exchange -d foo=bar -d expiration_time=600)" "600 bar None"
check "exchange clears earlier parameters" "$(token $exchange)" "300 None None"
echo "$passed passed, $failed failed"
[ $failed = 0 ]
