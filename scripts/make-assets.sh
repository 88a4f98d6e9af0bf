#!/bin/bash
# Builds the game's data assets into OUTDIR (default target/generated-assets; relative to the project root):
#   OUTDIR/dics/<lang>.txt   from Debian word lists: one word a line, upper case, A-Z, 2..16 letters, sorted, unique
#   OUTDIR/dbs/<name>.sqlite from src/main/sql/<name>.sql
# Debian packages: wbrazilian wngerman wamerican-huge wspanish wfrench witalian wportuguese aspell aspell-it perl sqlite3
set -eo pipefail
cd "$(dirname "$0")/.."
OUT=${1:-target/generated-assets}
mkdir -p "$OUT/dics" "$OUT/dbs"

# Prints the words of stdin that fit a board: letters only, accents stripped, 2..$2 letters.
# Capitalised words are names, except in German ($1), where nouns are capitalised.
words() {
	L=$1 M=$2 perl -CSD -Mutf8 -ne '
		chomp;
		next unless /^\p{L}\p{Ll}*$/;
		next if /^\p{Lu}/ && $ENV{L} ne "de";
		$_ = uc;
		tr/ÀÁÂÃÄÅÇÈÉÊËÌÍÎÏÑÒÓÔÕÖØÙÚÛÜÝ/AAAAAACEEEEIIIINOOOOOOUUUUY/;
		s/Æ/AE/g; s/Œ/OE/g;
		print "$_\n" if /^[A-Z]{2,$ENV{M}}$/;
	'
}

# <lang>:<word list in /usr/share/dict>
for entry in br:brazilian de:ngerman en:american-english-huge es:spanish fr:french it:italian pt:portuguese; do
	lang=${entry%%:*}
	src=/usr/share/dict/${entry#*:}
	dst=$OUT/dics/$lang.txt
	[ -s "$dst" ] && [ "$dst" -nt "$src" ] && [ "$dst" -nt "$0" ] && continue
	{
		words $lang 16 < "$src"
		# witalian has few inflected forms: too few boards reach the generator's 200 words without
		# the short (up to 8 letters) forms of aspell's Italian dictionary.
		if [ $lang = it ]; then
			aspell -d it dump master | aspell -l it expand | tr ' ' '\n' | LC_ALL=C grep -v "'" | words it 8
		fi
	} | LC_ALL=C sort -u > "$dst.tmp"
	mv "$dst.tmp" "$dst"
done

for sql in src/main/sql/*.sql; do
	dst=$OUT/dbs/$(basename "$sql" .sql).sqlite
	[ -s "$dst" ] && [ "$dst" -nt "$sql" ] && continue
	rm -f "$dst.tmp"
	sqlite3 "$dst.tmp" < "$sql"
	mv "$dst.tmp" "$dst"
done
