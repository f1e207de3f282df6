#!/usr/bin/perl
# file_runner.pl: the file checker of unix.any.DB2FilePermsV3, run by
# com.ibm.jacx.util.UnixUtility.findViolatedFiles as
#   file_runner.pl [-i <fs types>] [-d] [-l] [-dl] -f <args file> [-m <limit>]
# -i  comma-separated file system types whose files are skipped
# -d  debug messages on stderr;  -l  stat the target of links to files;
# -dl stat the target of links to files and directories, and descend into linked directories
# -m  stop after printing <limit> lines (default 5000) and exit 1
# The args file holds numbered specs, "N:path" (the entry itself), "N:path/*" (its children) or
# "N:path//" (the entry and everything below it), then "-q" lines each followed by a numbered
# Perl condition "N:<expr>" over $path $user $group $tperm $operm $uid $gid $id $major $minor $size
# ($id is the spec's number). For each file of a spec and each condition that holds it prints
#   id:cid:path:tperm:operm:user:uid:group:gid:major:minor:size:0
# (the field order of UnixUtility.getFieldsMapping; '%', ':' and control characters of the path
# written as %XX, as UnixUtility.decodeFileName reads them back).
use strict;
use warnings;
use Fcntl ':mode';

our ($path, $user, $group, $tperm, $operm, $uid, $gid, $id, $major, $minor, $size);

my ($argsFile, $limit, $debug, $followFiles, $followDirs, %ignoredFs) = (undef, 5000, 0, 0, 0);
while (@ARGV) {
  my $arg = shift @ARGV;
  if ($arg eq '-f') { $argsFile = shift @ARGV; }
  elsif ($arg eq '-m') { $limit = shift @ARGV; }
  elsif ($arg eq '-i') { $ignoredFs{$_} = 1 for split /,/, (shift @ARGV); }
  elsif ($arg eq '-d') { $debug = 1; }
  elsif ($arg eq '-l') { $followFiles = 1; }
  elsif ($arg eq '-dl') { $followFiles = 1; $followDirs = 1; }
  else { die "usage: $0 [-i fstypes] [-d] [-l] [-dl] -f argsfile [-m limit]\n"; }
}
die "usage: $0 [-i fstypes] [-d] [-l] [-dl] -f argsfile [-m limit]\n"
  unless defined $argsFile && defined $limit && $limit =~ /^\d+$/;

my (@specs, @conds);
open(my $in, '<', $argsFile) or die "cannot read $argsFile: $!\n";
my $isCond = 0;
while (my $line = <$in>) {
  chomp $line;
  if ($line eq '-q') { $isCond = 1; next; }
  next if $line eq '';
  my ($n, $text) = $line =~ /^(\d+):(.*)$/s or die "bad line in $argsFile: $line\n";
  if ($isCond) {
    my $sub = eval "sub { $text }";
    die "bad condition $n: $@" unless $sub;
    push @conds, [$n, $sub];
    $isCond = 0;
  }
  else {
    push @specs, [$n, $text];
  }
}
close $in;

# devices of the mounted file systems of the ignored types
my %ignoredDev;
if (%ignoredFs && open(my $mounts, '<', '/proc/mounts')) {
  while (<$mounts>) {
    my (undef, $dir, $type) = split;
    next unless $ignoredFs{$type};
    $dir =~ s/\\([0-7]{3})/chr(oct($1))/ge;
    my @st = stat $dir;
    $ignoredDev{$st[0]} = 1 if @st;
  }
  close $mounts;
}

my $printed = 0;
my (%users, %groups, %seenDirs);

sub debug { print STDERR "file_runner: @_\n" if $debug; }

sub textPerms {
  my $m = shift;
  my $t = S_ISDIR($m) ? 'd' : S_ISLNK($m) ? 'l' : S_ISCHR($m) ? 'c' : S_ISBLK($m) ? 'b'
        : S_ISFIFO($m) ? 'p' : S_ISSOCK($m) ? 's' : '-';
  my @rwx = map { ($m & $_->[0] ? 'r' : '-') . ($m & $_->[1] ? 'w' : '-') } ([0400, 0200], [040, 020], [04, 02]);
  my @x = (($m & 0100 ? 'x' : '-'), ($m & 010 ? 'x' : '-'), ($m & 01 ? 'x' : '-'));
  my @special = ([04000, 's'], [02000, 's'], [01000, 't']);
  for my $i (0 .. 2) {
    if ($m & $special[$i][0]) { $x[$i] = $x[$i] eq 'x' ? $special[$i][1] : uc $special[$i][1]; }
    $t .= $rwx[$i] . $x[$i];
  }
  return $t;
}

# checks one entry against the conditions; returns true when it is a directory to descend into
sub check {
  my ($specId, $file) = @_;
  my @st = lstat $file;
  unless (@st) { debug("cannot stat $file: $!"); return 0; }
  if (S_ISLNK($st[2]) && ($followFiles || $followDirs)) {
    my @target = stat $file;
    @st = @target if @target && ($followDirs || !S_ISDIR($target[2]));
  }
  return 0 if $ignoredDev{$st[0]};
  local ($path, $id, $uid, $gid, $size) = ($file, $specId, $st[4], $st[5], $st[7]);
  local $user = exists $users{$uid} ? $users{$uid} : ($users{$uid} = getpwuid($uid) // $uid);
  local $group = exists $groups{$gid} ? $groups{$gid} : ($groups{$gid} = getgrgid($gid) // $gid);
  local $tperm = textPerms($st[2]);
  local $operm = sprintf('%04o', $st[2] & 07777);
  my $rdev = $st[6];
  local $major = (($rdev >> 8) & 0xfff) | (($rdev >> 32) & ~0xfff);
  local $minor = ($rdev & 0xff) | (($rdev >> 12) & ~0xff);
  (my $name = $file) =~ s/([%:\x00-\x1f\x7f])/sprintf('%%%02X', ord $1)/ge;
  for my $c (@conds) {
    next unless $c->[1]->();
    print join(':', $id, $c->[0], $name, $tperm, $operm, $user, $uid, $group, $gid,
               $major, $minor, $size, 0), "\n";
    if (++$printed >= $limit) { debug("limit of $limit reached"); exit 1; }
  }
  return 0 unless S_ISDIR($st[2]);
  return !$seenDirs{"$st[0]:$st[1]"}++;
}

sub children {
  my $dir = shift;
  opendir(my $dh, $dir) or do { debug("cannot list $dir: $!"); return (); };
  my @names = sort grep { $_ ne '.' && $_ ne '..' } readdir $dh;
  closedir $dh;
  return map { $dir eq '/' ? "/$_" : "$dir/$_" } @names;
}

sub walk {
  my ($specId, $file) = @_;
  return unless check($specId, $file);
  walk($specId, $_) for children($file);
}

for my $spec (sort { $a->[0] <=> $b->[0] } @specs) {
  my ($n, $p) = @$spec;
  debug("spec $n: $p");
  if ($p =~ m{^(.*?)/+\*$}) {
    my $dir = $1 eq '' ? '/' : $1;
    check($n, $_) for children($dir);
  }
  elsif ($p =~ m{^(.*?)//$}) {
    %seenDirs = ();
    walk($n, $1 eq '' ? '/' : $1);
  }
  else {
    check($n, $p);
  }
}
exit 0;
